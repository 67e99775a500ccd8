// 校验验证码，通过后刷新页面显示全文
function requestCheckVerificationCode(postId, authToken) {
  const code = document.getElementById('verificationCode').value;
  fetch('/apis/tools.melvitro.site/v1alpha1/verificationCode/check?code=' + encodeURIComponent(code), {
    headers: { 'Post-Id': postId, 'Authorization': authToken }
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
