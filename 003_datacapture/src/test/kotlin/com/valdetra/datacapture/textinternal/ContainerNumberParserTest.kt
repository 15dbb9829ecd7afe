package com.valdetra.datacapture.textinternal

import com.valdetra.datacapture.textinternal.ContainerNumberParser.extractContainerNumber
import com.valdetra.datacapture.textinternal.ContainerNumberParser.filterCandidates
import com.valdetra.datacapture.textinternal.ContainerNumberParser.normalizeContainerCode
import com.valdetra.datacapture.textinternal.ContainerNumberParser.recognizeContainerNumber
import org.junit.Assert.assertEquals
import org.junit.Test

class ContainerNumberParserTest {

    @Test
    fun fullAndHalfNumbersAreCutOutOfTheirSurroundings() {
        // An 11-character number (owner code and serial) and a 15-character one with a size/type
        // code are both cut out. Text holding neither comes back unchanged.
        assertEquals("MSCU123456522G1", extractContainerNumber("XXMSCU123456522G1YY"))
        assertEquals("MSCU1234565", extractContainerNumber("XXMSCU1234565YY"))
        assertEquals("NO NUMBER", extractContainerNumber("NO NUMBER"))
    }

    @Test
    fun anOwnerCodeWithMisreadDigitsIsRebuilt() {
        // 11 or 15 characters: the serial's letters become digits, the size/type code stays.
        assertEquals("MSCU1234565", extractContainerNumber("MSCU1234E65"))
        assertEquals("MSCU128406522G1", extractContainerNumber("MSCU12B4O6522G1"))
        // Other lengths: the letters after the owner code and two digits are fixed one by one.
        assertEquals("MSCU123456", extractContainerNumber("MSCU12345G"))
        assertEquals("MSCU12014522G1", extractContainerNumber("MSCU12OI4K22G1"))
        assertEquals("MSCU12014522G1", extractContainerNumber("XXMSCU12OI4K22G1"))
    }

    @Test
    fun ocrLetterFixes() {
        assertEquals("MSCU0118555", normalizeContainerCode("MSCUOiIBKC5"))
        assertEquals("MSCU6159555", normalizeContainerCode("MSCUGL5gEC5"))
        // A size/type code that does not read as one is cleaned: Z to 2, D and E to 5.
        assertEquals("MSCU123456522G1", normalizeContainerCode("MSCU12345652ZG1"))
        assertEquals("MSCU123456545G1", normalizeContainerCode("MSCU12345654DG1"))
    }

    @Test
    fun candidatesAreTrimmedToTheNumberParts() {
        // AB is dropped, while TEXT, which has no number part, is kept whole.
        assertEquals(
            listOf("22G1", "22G1", "MSCU123456522G1", "TEXT"),
            filterCandidates(listOf("AB", "22G1", "Q22G1X", "XMSCU123456522G1Y", "TEXT"))
        )
        // A size/type code before the owner code is not cut to.
        assertEquals("MSCU1234565", recognizeContainerNumber(filterCandidates(listOf("22G1XMSCU1234565"))))
    }

    @Test
    fun onlyAContainerNumberPassesTheGate() {
        // Pieces read as separate candidates are joined, and a stray lowercase letter after the
        // owner code is dropped.
        assertEquals("MSCU123456522G1", recognizeContainerNumber(arrayListOf("MSCU1234565", "22G1")))
        assertEquals("MSCU1234565", recognizeContainerNumber(arrayListOf("MSCU", "1234565")))
        assertEquals("MSCU1234565", recognizeContainerNumber(arrayListOf("MSCU1234E65")))
        assertEquals("MSCU1234565", recognizeContainerNumber(arrayListOf("MSCUa1234565")))
        // A rejected reading gives an empty string here, where extractContainerNumber gives back
        // its input.
        assertEquals("", recognizeContainerNumber(arrayListOf("MSCA1234565")))
        assertEquals("", recognizeContainerNumber(arrayListOf("22G1", "MSCU1234565")))
        assertEquals("", recognizeContainerNumber(arrayListOf("HELLO", "WORLD")))
    }
}
