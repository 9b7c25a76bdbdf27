package it.ralvanex.signservice;

/**
 * Registrazione di audit di un'operazione ARSS (arssaudit).
 */
public class ArssAudit {
}
