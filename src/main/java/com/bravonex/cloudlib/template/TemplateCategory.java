/*
 * Pairs a category's id and name with its templates. The list starts empty, and setTemplates
 * replaces it with the caller's list rather than a copy.
 */
package com.bravonex.cloudlib.template;

import java.util.ArrayList;
import java.util.List;

/** A category of the template store with its templates. */
public class TemplateCategory {
    private final int id;
    private final String name;
    private List<TemplateInfo> templates = new ArrayList<>();

    public TemplateCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public List<TemplateInfo> getTemplates() { return templates; }

    public void setTemplates(List<TemplateInfo> templates) { this.templates = templates; }
}
