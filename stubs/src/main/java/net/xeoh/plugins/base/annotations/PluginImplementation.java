// Stand-in for JSPF, which no registry serves: only the annotation that the clipper plug-in uses.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface PluginImplementation
{
}
