/*
 * Checks that buildVcf writes vCard 3.0 with CRLF line ends, only the fields that are filled, and
 * backslash escapes for commas, semicolons, backslashes and newlines.
 */
package com.vellania.app.ui

import com.vellania.app.data.ContactCard
import org.junit.Assert.assertEquals
import org.junit.Test

class VcfTest {
    @Test fun vcardHasOnlyFilledFieldsEscaped() {
        val vcf = buildVcf(ContactCard("x", "Pérez, Ana; jr", phone = "600 1", company = "A\\B\nC"))
        assertEquals(
            "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Pérez\\, Ana\\; jr;;;\r\nFN:Pérez\\, Ana\\; jr\r\n" +
                "TEL;TYPE=CELL:600 1\r\nORG:A\\\\B\\nC\r\nEND:VCARD\r\n", vcf)
    }
}
