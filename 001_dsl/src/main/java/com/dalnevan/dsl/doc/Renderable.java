/*
 * Declares rendering to text, with a separate form for syntax schemes.
 */
package com.dalnevan.dsl.doc;

public interface Renderable {
    public String render();
    public String renderForScheme();
}
