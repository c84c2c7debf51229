/*
 * Lists four mask kinds; the enum holds no formatting logic.
 */
package br.com.solrevan.solrevan.presenter;

public enum MaskType {
    CPF,
    CNPJ,
    CEP,
    CCValid
}
