// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
}
