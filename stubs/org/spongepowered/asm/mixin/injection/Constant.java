// Stand-in for Mixin's @Constant annotation (org.spongepowered:mixin).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Constant {
    int intValue() default 0;
}
