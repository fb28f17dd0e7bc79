package co.zalmeto.computec.saml.ejb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.axiom.om.util.Base64;

/**
 * EJBSAML es la clase que implementa la interfaz para validar el sso tomando el token recibido, y validandolo contra los datos que se encuentran en el jndi, luego, 
 * elimina el token del jndi
 */
@Stateless
public class EJBSAML implements EJBSAMLRemote{
	

	
	private final static Logger LOGGER = Logger.getLogger(EJBSAML.class.getName());
	
	/**
	 * @param String token
	 * @return Boolean
	 * @throws Exception
	 * Método que deserializa el token cuando lo recibe encodeado
	 * hace lookup en el jndi contra el token, retira el valor asociado y elimina ese token del jndi;
	 * devuelve true si el token es valido y lanza una excepcion en caso contrario
	 * 
	 */
	public Boolean validateToken(String token) throws Exception {
		InitialContext cx = new InitialContext();
		Boolean respuesta =false;
		Map<String,Object>map=null;
		String tok=null;
		try {
			LOGGER.info("El token recibido para validacion");
			String nuevoToken = URLDecoder.decode(token,"UTF-8");
			// URLDecoder turns every '+' into a space, so spaces are put back as '+' before the
			// Base64 decode.
			nuevoToken=nuevoToken.replaceAll(" ", "+");
			tok = ((String)desSerializarBase64(nuevoToken));
			
			try {
				// When the name is not bound, an empty map is bound under it, so the lookup of the
				// value ends in an exception.
				map = (Map<String, Object>) cx.lookup(tok);
			} catch (NameNotFoundException nameNotFoundException) {
				map=new HashMap<String, Object>();
				cx.rebind(tok, map);
			}

			String valorToken = (String)map.remove(tok);
			int index=valorToken.indexOf("+");
			DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // The date is read from the text after the first '+' of the stored value, in
            // dd/MM/yyyy HH:mm:ss.
            Date date = format.parse(valorToken.substring(index+1));
            
            // The date must lie between now and now plus 300000 ms; at 10:00:00, 10:04:59 passes
            // and 10:05:01 or 09:59:59 throws TOKEN_VENCIDO.
            if(date.after(new Date(GregorianCalendar.getInstance().getTime().getTime()+(5 * 60000))) 
            		|| date.before(GregorianCalendar.getInstance().getTime())){
            	throw new Exception(TOKEN_VENCIDO);
            }
            
            if (valorToken != null) {
				respuesta = true;
			}
			
			LOGGER.info("el token es valido? "+respuesta);
			// Unbinding after a successful check lets each token validate only once.
			cx.unbind(tok);
			
			if(!respuesta) throw new Exception(TOKEN_INVALIDO);
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception in EJBSAML - validate token " + e.getLocalizedMessage(), e.getCause());
			// The name is unbound on failure too, including the empty map bound above.
			cx.unbind(tok);
			// The cause message carries TOKEN_VENCIDO or TOKEN_INVALIDO to the caller.
			throw new Exception(e);
			
		}finally{
			try {
				cx.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "exception in EJBSAML " + e.getLocalizedMessage(), e);
			}
		}
		return respuesta;
	}
	
    private Object desSerializarBase64(String objSerializado) throws Exception{
		Object objDesSerializado = null;
		ObjectInputStream objectIn=null;
		try {
			byte[] buf = Base64.decode(objSerializado);
		
			if (buf != null) {
				// solo se admite un String serializado
				objectIn = new ObjectInputStream(new ByteArrayInputStream(buf)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Only java.lang.String may be read; any other class descriptor is
						// rejected before it is loaded.
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "clase no permitida");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						// Proxy classes are never accepted.
						throw new InvalidClassException("proxy", "clase no permitida");
					}
				};
				objDesSerializado = objectIn.readObject();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception in EJBSAML - validate token " + e.getLocalizedMessage(), e.getCause());
			throw new Exception(e);
		}finally{
			try {
				if (objectIn != null) {
					objectIn.close();
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "exception in EJBSAML " + e.getLocalizedMessage(), e);
			}
		}

		return objDesSerializado;	
	}
    
    //PARA VALIDACION DE TOKEN
   	private static final String TOKEN_INVALIDO="TOKEN_INVALIDO";
   	private static final String TOKEN_VENCIDO="TOKEN_VENCIDO";
}
