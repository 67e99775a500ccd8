/*
 * Runtime-retained annotation for types, carrying one group name string that is empty when
 * omitted.
 */
package site.melvitro.tools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @apiNote: 用于存储插件配置名称
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GroupName {
    String value() default "";
}
