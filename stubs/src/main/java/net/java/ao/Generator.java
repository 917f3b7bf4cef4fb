// Stand-in for the host's API (ActiveObjects): on a getter or setter, the generator that fills the column at create.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Generator {
    Class<? extends ValueGenerator<?>> value();
}
