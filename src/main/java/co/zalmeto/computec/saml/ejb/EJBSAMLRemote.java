package co.zalmeto.computec.saml.ejb;

import javax.ejb.Remote;

/**
 * Interfaz remota de EJBSAML para validar el token del sso
 */
@Remote
public interface EJBSAMLRemote {

	/**
	 * true for a published token; throws on rejection, including reuse.
	 */
	Boolean validateToken(String token) throws Exception;
}
