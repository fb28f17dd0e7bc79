package co.zalmeto.computec.saml.ejb;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

import org.apache.axiom.om.util.Base64;

/**
 * Cliente de ejemplo: hace lo que el lado emisor del sso (que no esta en este codigo),
 * publica cada token en el jndi, y lo valida a traves de EJBSAMLRemote
 */
public class ClienteSAML {

	public static void main(String[] args) throws Exception {
		EJBContainer contenedor = EJBContainer.createEJBContainer();
		try {
			EJBSAMLRemote ejb = (EJBSAMLRemote) new InitialContext().lookup("EJBSAMLRemote");
			for (String nombre : args) {
				// one minute ahead is accepted; the tests show ten minutes ahead is rejected as
				// TOKEN_VENCIDO.
				publicarToken(nombre, new Date(System.currentTimeMillis() + 60000));
				System.out.println(nombre + ": " + ejb.validateToken(codificarToken(nombre)));
			}
		} finally {
			contenedor.close();
		}
	}

	/**
	 * publica en el jndi, bajo el nombre del token, el mapa con la entrada "<usuario>+dd/MM/yyyy HH:mm:ss"
	 */
	public static void publicarToken(String nombre, Date vence) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(nombre, "usuario+" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(vence));
		// rebind replaces any entry already under this name, so reusing a name republishes it.
		new InitialContext().rebind(nombre, map);
	}

	/**
	 * serializa el objeto, lo codifica en Base64 y luego en URL, como lo envian los llamadores
	 */
	public static String codificarToken(Serializable obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		// Base64 output may contain +, / and =, which URL encoding escapes, so the receiver must
		// undo both in reverse order.
		return URLEncoder.encode(Base64.encode(bytes.toByteArray()), "UTF-8");
	}
}
