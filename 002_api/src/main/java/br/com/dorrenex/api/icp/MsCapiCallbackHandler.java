/*
 * Answers the callbacks a key store login raises by passing on the password held by the owning
 * X509CertMsCapi, and prints provider messages to standard output.
 */
package br.com.dorrenex.api.icp;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

class MsCapiCallbackHandler implements
		CallbackHandler {
	
	/**
	 * Supplies the password for every password and text-input callback; it is read again on each
	 * handle call, so later changes to its password are picked up.
	 */
	final X509CertMsCapi owner;
	
	MsCapiCallbackHandler(X509CertMsCapi capi) {
		this.owner = capi;
	}

	/**
	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
	 */
	public void handle(Callback[] callbacks)
	throws IOException, UnsupportedCallbackException {
		// Callbacks are answered in array order; any type other than the three checked here is
		// skipped rather than rejected with UnsupportedCallbackException.
		for (Callback c : callbacks) {
			if (c instanceof PasswordCallback) {
				((PasswordCallback) c).setPassword( owner.getCertificatePassword().toCharArray() ); 
				if (X509CertMsCapi.DEBUG) System.out.println("MSCAPI SENHA ENVIADA 2: ****");
			} else if (c instanceof TextInputCallback) {
				((TextInputCallback) c).setText( owner.certificatePassword ); 
				if (X509CertMsCapi.DEBUG) System.out.println("MSCAPI TEXTO ENVIADO 2: ****");
			} else if (c instanceof TextOutputCallback) {    
				TextOutputCallback to = ((TextOutputCallback) c); 
				// ERROR and WARNING get their own prefix; INFORMATION or any other type gets the
				// generic one.
				if (to.getMessageType() == TextOutputCallback.ERROR ) { 
					  System.out.println("MSCAPI ERROR 2: " + to.getMessage()); 
				} else if (to.getMessageType() == TextOutputCallback.WARNING ) { 
				  System.out.println("MSCAPI WARNING 2: " + to.getMessage()); 
				} else { 
				  System.out.println("MSCAPI MESSAGE 2: " + to.getMessage()); 
				} 
			}
			// Demais callbacks são ignorados
		}

	}

}
