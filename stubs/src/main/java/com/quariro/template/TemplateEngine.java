/*
 * Renders Velocity templates into strings over a copy of the context; merge throws
 * IllegalArgumentException for a name never registered.
 */
package com.quariro.template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Stand-in for the platform's template engine, handing on to Apache Velocity: templates are
 * registered by name, merge renders a registered template, evaluate renders template text.
 */
public class TemplateEngine {
    private final VelocityEngine velocity = new VelocityEngine();
    private final Map<String, String> templates = new ConcurrentHashMap<String, String>();

    public TemplateEngine() {
        velocity.init();
    }

    public void registerTemplate(String name, String template) {
        templates.put(name, template);
    }

    public String merge(String name, Map<String, Object> context) {
        String template = templates.get(name);
        if (template == null) {
            throw new IllegalArgumentException("No template registered as " + name);
        }
        return render(name, context, template);
    }

    public String evaluate(Map<String, Object> context, String template) {
        return render("evaluate", context, template);
    }

    private String render(String name, Map<String, Object> context, String template) {
        StringWriter out = new StringWriter();
        velocity.evaluate(new VelocityContext(new HashMap<String, Object>(context)), out, name, template);
        return out.toString();
    }
}
