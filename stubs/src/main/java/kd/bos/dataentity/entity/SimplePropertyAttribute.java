// Stand-in for the platform's SimplePropertyAttribute: marks a getter of a plain Java entity as a column.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
    boolean isPrimaryKey() default false;

    String alias() default "";

    int dbType() default java.sql.Types.VARCHAR;
}
