/*
 * Wraps one owner menu, section or item and gives the Italian title and body for confirming its
 * deletion; menu and section bodies warn that their nested sections or items go too.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.data.OwnerMenu
import it.zalrerio.android.data.OwnerMenuItem
import it.zalrerio.android.data.OwnerMenuSection

internal sealed interface DeleteTarget {
    val title: String
    val body: String

    data class Menu(val value: OwnerMenu) : DeleteTarget {
        override val title = "Eliminare il menù?"
        override val body = "Verranno eliminate anche sezioni e voci di ${value.name}."
    }

    data class Section(val value: OwnerMenuSection) : DeleteTarget {
        override val title = "Eliminare la sezione?"
        override val body = "Verranno eliminate anche le voci di ${value.name}."
    }

    data class Item(val value: OwnerMenuItem) : DeleteTarget {
        override val title = "Eliminare la voce?"
        /**
         * The item body is only its name, with no such warning.
         */
        override val body = value.name
    }
}
