// Stand-in for Mixin's @ModifyConstant annotation (org.spongepowered:mixin).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks Mixin's slice, expect and allow attributes.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ModifyConstant {
    String[] method();

    Constant[] constant();

    boolean remap() default true;

    int require() default -1;
}
