/*
 * Callback for a template chosen with its source string, or cleared.
 */
package com.bravonex.app.release;

import com.bravonex.cloudlib.template.Template;

public interface TemplateListener {
	void onTemplateSelected(Template template, String from);
	void onTemplateCleared();
}
