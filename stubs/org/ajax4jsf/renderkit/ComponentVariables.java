// Stand-in for org.ajax4jsf.renderkit.ComponentVariables (ajax4jsf / RichFaces 3): variables of one render pass.
package org.ajax4jsf.renderkit;

public class ComponentVariables {
}
