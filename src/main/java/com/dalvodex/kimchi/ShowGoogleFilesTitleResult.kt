/*
 * Creates a Google document from the entered title, ignoring blank or whitespace-only input.
 */
package com.dalvodex.kimchi

class ShowGoogleFilesTitleResult(private val activity: MainActivity) : (String) -> Unit {

    override fun invoke(title: String) {
        if (title.isNotBlank()) activity.createGoogleDocument(title)
    }

}
