/*
 * Adds nothing to TemplateItem; each instance is built with every TemplateItem default.
 */
package com.bravonex.app.release.gridtemplate.config

class DefaultTemplateItem :TemplateItem() {
}
