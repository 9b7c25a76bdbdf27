package it.ralvanex.signservice;

/**
 * Risposta del gateway a retrive_credential.
 */
public class RetriveCredentialReturn {
}
