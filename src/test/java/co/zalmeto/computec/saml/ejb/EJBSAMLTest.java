/*
 * tests start one embedded container per class, publish tokens in the jndi through ClienteSAML and
 * expect validateToken to accept a token once, reject expiry an hour past or ten minutes ahead,
 * and reject non-String objects unread.
 */
package co.zalmeto.computec.saml.ejb;

import static co.zalmeto.computec.saml.ejb.ClienteSAML.codificarToken;
import static co.zalmeto.computec.saml.ejb.ClienteSAML.publicarToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EJBSAMLTest {

	/**
	 * shared by every test; the bean lookup only resolves while it is open.
	 */
	private static EJBContainer contenedor;
	private static EJBSAMLRemote ejb;

	@BeforeClass
	public static void iniciar() throws Exception {
		contenedor = EJBContainer.createEJBContainer();
		ejb = (EJBSAMLRemote) new InitialContext().lookup("EJBSAMLRemote");
	}

	@AfterClass
	public static void cerrar() {
		contenedor.close();
	}

	/**
	 * returns the message of the exception validateToken must throw, and fails the test if it
	 * returns normally.
	 */
	private static String rechazo(Serializable obj) {
		return assertThrows(Exception.class, () -> ejb.validateToken(codificarToken(obj))).getMessage();
	}

	@Test
	public void tokenPublicadoValidaUnaSolaVez() throws Exception {
		publicarToken("tok 1+a", new Date(System.currentTimeMillis() + 60000));
		assertEquals(Boolean.TRUE, ejb.validateToken(codificarToken("tok 1+a")));
		// the same token a second time is expected to throw.
		rechazo("tok 1+a");
	}

	@Test
	public void tokenFueraDeTiempoEsVencido() throws Exception {
		publicarToken("pasado", new Date(System.currentTimeMillis() - 3600000));
		assertTrue(rechazo("pasado").contains("TOKEN_VENCIDO"));
		// 10 * 60000 ms is ten minutes ahead, expected rejected unlike the one minute above.
		publicarToken("adelantado", new Date(System.currentTimeMillis() + 10 * 60000));
		assertTrue(rechazo("adelantado").contains("TOKEN_VENCIDO"));
	}

	/** clase ajena que marca si el bean llego a deserializarla */
	static class Ajeno implements Serializable {
		static boolean leido;

		/**
		 * sets leido only if the instance is deserialized; the test expects it to stay false.
		 */
		private void readObject(ObjectInputStream in) {
			leido = true;
		}
	}

	@Test
	public void soloSeAdmiteUnStringSerializado() {
		rechazo(new Ajeno());
		assertFalse(Ajeno.leido);
	}
}
