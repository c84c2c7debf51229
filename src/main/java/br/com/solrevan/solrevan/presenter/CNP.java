package br.com.solrevan.solrevan.presenter;

/**
 * Brazilian document number checks.
 */
public class CNP {

    /**
     * A CPF is 11 digits, not all the same, whose last two are the mod-11 check digits of the
     * ones before them.
     */
    public static boolean isValidCPF(String cpf) {
        // All-equal numbers such as 11111111111 pass the check-digit test, so they are rejected
        // separately.
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        }
        // Weights run from length + 1 down to 2. Example: a sum of 290 gives 290 % 11 = 4, so 11 -
        // 4 = 7. Remainders 0 and 1 give 11 and 10, which both become 0.
        int rest = 11 - sum % 11;
        return rest > 9 ? 0 : rest;
    }
}
