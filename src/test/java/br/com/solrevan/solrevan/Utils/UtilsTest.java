/*
 * Checks the Utils rodízio helpers, which map a plate's final digit to a weekday, and cardOwner,
 * which scores how well a card holder name matches an account name, with 0, 50 and 100 as the
 * asserted scores.
 */
package br.com.solrevan.solrevan.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class UtilsTest {

    private static final int[] DAYS = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

    @Test
    public void rodizioFallsOnThePlatesWeekday() {
        // final digit -> weekday: 1-2 Monday, 3-4 Tuesday, 5-6 Wednesday, 7-8 Thursday, 9-0 Friday
        int[] expected = {Calendar.FRIDAY, Calendar.MONDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.THURSDAY, Calendar.FRIDAY};
        // Each digit is checked against all seven days, and checkRodizio must be true on exactly
        // one day; for "ABC-1230", expected[0] is Friday, so only Friday returns true.
        for (int digit = 0; digit <= 9; digit++) {
            for (int day : DAYS) {
                assertEquals("ABC-123" + digit + " on day " + day, day == expected[digit], Utils.checkRodizio("ABC-123" + digit, day));
            }
        }
        // A plate with no hyphen still uses its final digit: 9 falls on Friday.
        assertTrue(Utils.checkRodizio("BRA2E19", Calendar.FRIDAY));
    }

    @Test
    public void rodizioDayNamesTheWeekday() {
        assertEquals("Rodízio: segunda-feira", Utils.returnRodizioDay("ABC-1231"));
        assertEquals("Rodízio: terça-feira", Utils.returnRodizioDay("ABC-1234"));
        assertEquals("Rodízio: quarta-feira", Utils.returnRodizioDay("ABC-1235"));
        assertEquals("Rodízio: quinta-feira", Utils.returnRodizioDay("ABC-1238"));
        assertEquals("Rodízio: sexta-feira", Utils.returnRodizioDay("ABC-1230"));
    }

    @Test
    public void plateWithoutFinalDigitHasNoRodizio() {
        // A non-digit final character or an empty plate gives no day name, and a null plate is
        // false for every day.
        assertEquals("", Utils.returnRodizioDay("ABC-123X"));
        assertEquals("", Utils.returnRodizioDay(""));
        for (int day : DAYS) {
            assertFalse(Utils.checkRodizio("ABC-123X", day));
            assertFalse(Utils.checkRodizio(null, day));
        }
    }

    @Test
    public void cardOwnerScoresNameMatch() {
        // Upper-case account words without accents must match the accented name for a full 100.
        assertEquals(100.0, Utils.cardOwner("João Pedro da Silva", "JOAO PEDRO DA SILVA"), 0.001);
        // An abbreviated middle name still scores 100.
        assertEquals(100.0, Utils.cardOwner("João Pedro da Silva", "JOAO P SILVA"), 0.001);
        // One matching word out of two gives 50.
        assertEquals(50.0, Utils.cardOwner("João Silva", "MARIA SILVA"), 0.001);
        assertTrue(Utils.cardOwner("João Silva", "MARIA SILVA") < 52);
        assertEquals(0.0, Utils.cardOwner("João Silva", "CARLOS SOUZA"), 0.001);
        assertEquals(0.0, Utils.cardOwner("", "JOAO SILVA"), 0.001);
    }

    @Test
    public void cardOwnerUsesEachAccountWordOnce() {
        // The repeated SILVA counts once, so the score is 50, not 100.
        assertEquals(50.0, Utils.cardOwner("João Silva", "SILVA SILVA"), 0.001);
    }
}
