/*
 * Singleton function object that maps a ServiceGuide to its title, passable wherever a
 * (ServiceGuide) -> CharSequence lambda is expected.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.services.ServiceGuide

internal object GuideTitle : (ServiceGuide) -> CharSequence {
    override fun invoke(x: ServiceGuide): CharSequence = x.title
}
