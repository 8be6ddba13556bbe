/*
 * Shared string constants: one key name and two shell kinds, table and wizard.
 */
package com.lornera.starcarehelper.util

object FormShellConstants {
    const val EXTRA_FORM_SHELL = "extra_form_shell"
    const val SHELL_TABLE = "table"
    const val SHELL_WIZARD = "wizard"
}
