/*
 * Checks CPF validation against known-good numbers, a wrong check digit, strings of one repeated
 * digit, short input, empty input and punctuated input; punctuation must be rejected, not
 * stripped.
 */
package br.com.solrevan.solrevan.presenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CNPTest {

    @Test
    public void validCpfPasses() {
        assertTrue(CNP.isValidCPF("52998224725"));
        assertTrue(CNP.isValidCPF("11144477735"));
    }

    @Test
    public void wrongCheckDigitFails() {
        assertFalse(CNP.isValidCPF("52998224726"));
        assertFalse(CNP.isValidCPF("52998224715"));
    }

    @Test
    public void repeatedDigitsFail() {
        assertFalse(CNP.isValidCPF("11111111111"));
        assertFalse(CNP.isValidCPF("00000000000"));
    }

    @Test
    public void wrongLengthOrNonDigitsFail() {
        assertFalse(CNP.isValidCPF("5299822472"));
        assertFalse(CNP.isValidCPF("529.982.247-25"));
        assertFalse(CNP.isValidCPF(""));
    }
}
