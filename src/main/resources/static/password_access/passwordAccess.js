// 读取地址栏参数
function getUrlParam(name) {
  return new URLSearchParams(location.search).get(name);
}

// 校验访问密码，通过后刷新页面
function requestCheckVisitPassword(type, idHeader, id, authToken) {
  const password = document.getElementById('password').value;
  fetch('/apis/tools.melvitro.site/v1alpha1/visitPassword/' + type + '?password=' + encodeURIComponent(password), {
    headers: { [idHeader]: id, 'Authorization': authToken }
  })
    .then((response) => response.json())
    .then((result) => {
      if (result.code === 200) {
        location.reload();
      } else {
        alert(result.msg);
      }
    });
}

function requestCheckPageVisitPassword(pageId, authToken) {
  requestCheckVisitPassword('checkPage', 'Page-Id', pageId, authToken);
}

function requestCheckPostVisitPassword(postId, authToken) {
  requestCheckVisitPassword('checkPost', 'Post-Id', postId, authToken);
}
