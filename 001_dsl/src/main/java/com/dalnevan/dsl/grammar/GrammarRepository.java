package com.dalnevan.dsl.grammar;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.XMLUtilsException;
import com.dalnevan.util.classloader.Resource;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The Class GrammarRepository.
 */
public final class GrammarRepository {
    
    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(GrammarRepository.class.getName());
    
    /** This constant is used as default locale if file does not contain the locale pattern. */
    private static final String DEFAULT_LOCALE = "DEFAULT_LOCALE";
    
    /** The Constant GRAMMARS. */
    private static final ConcurrentHashMap<String, HashMap<String, Grammar>> GRAMMARS = new ConcurrentHashMap<String, HashMap<String, Grammar>>();
    
    /** The Constant GRAMMARS_DEFAULT_LOCALE. */
    private static final ConcurrentHashMap<String, String> GRAMMARS_DEFAULT_LOCALE = new ConcurrentHashMap<String, String>();

	/** The Constant __MODULE_NAME. */
	private static final String __MODULE_NAME = "DSL";

	/** The Constant __LICENCE_VERSION. */
	private static final String __LICENCE_VERSION = "2";

	/** The Constant __LICENCE_ENDS. */
	private static long __LICENCE_ENDS = 0;

	static {
		// A failure here aborts class initialisation, so no method of this class can be used until
		// the licence checks pass.
		try {
			// Verification de la licence
			Cipher rsa;
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(
							Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
									.toCharArray()))));
			// The licence holds only if the signature block LC2, decrypted with the embedded RSA
			// public key, equals the SHA-256 digest of the UTF-8 licence text LC1.
			if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			String[] allExps;
			// LC1 is a pipe-separated record: field 1 is the version, field 2 the module list and
			// field 4 the end time. If it has fewer than five fields, indexing fails and the catch
			// below reports the licence as invalid.
			allExps = LicenceHelper.LC1.split("\\|");

			// A blank end field leaves the end time at 0, which checkLicence reads as no expiry. A
			// non-numeric value fails parsing and is reported as invalid.
			if (!allExps[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(allExps[4]);
			}

			if (!__LICENCE_VERSION.equals(allExps[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, allExps[1]));
			}

			// The module list passes when "DSL" appears anywhere in field 2, because the
			// semicolons around it are optional in the pattern.
			if (!allExps[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			// Verification des dates
			checkLicence();

			LicenceHelper.printLicence(allExps);
		} catch (LicenceException e) {
			// Licence failures are rethrown as they are, so the specific message (version, module
			// or expiry) is kept. Anything else is wrapped below as an invalid licence.
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

    /**
     * Creates a new GrammarRepository object.
     */
    private GrammarRepository()
    {
        super();
    }

    /**
     * Loads and registers every locale variant of a grammar found in the classpath.
     *
     * @param rootPath the path to search in
     * @param basePath the base file name of the grammar
     *
     * @throws IOException if a grammar file cannot be read
     * @throws XMLUtilsException if a grammar file cannot be parsed
     * @throws DslException if the grammar files do not share the same id
     */
    public static void loadGrammar(String rootPath, String basePath) throws IOException, XMLUtilsException, DslException
    {
        if (LOG.isInfoEnabled())
        {
        	LOG.info(new StringBuilder().append("Searching grammar ").append(StringUtils.isEmpty(rootPath) ? "" : rootPath + ( rootPath.endsWith("/") ? "" : "/")).append(basePath).append('.').toString());
        }
        
		// dots of the file name are escaped to be used as a regular expression
		String grammarPattern = basePath.replace(".", "\\."); 
		
        // The regex accepts the base file, with an optional underscore followed by a run of letters
        // as locale before ".xml". For example, base "my.grammar" matches "my.grammar.xml" and
        // "my.grammar_fr.xml", but not "my.grammars.xml".
        Collection<Resource> resources = ResourceLoader.getMatchingResources(rootPath, grammarPattern + "(_[a-zA-Z]+)?\\.xml");
        if (!resources.isEmpty())
        {
            GrammarParser gp = new GrammarParser();
            Grammar gi;
            HashMap<String, Grammar> listGi = new HashMap<String, Grammar>();
            Pattern pGrammar = Pattern.compile(grammarPattern);
            String grammarId = null;
            String defaultLocale = null;
            Matcher mGrammarId;
            for (Resource resource : resources)
            {
            	gi = gp.read(resource.getResourceUrl().openStream());
            	// Every file found must declare the same grammar id as the first one read, or the
            	// whole load fails before anything is registered.
            	if (grammarId == null)
            	{
            		grammarId = gi.getId();
            	}
            	else
            	{
            		if (!grammarId.equals(gi.getId()))
            		{
            			throw new DslException(new MessageInfo(DslMessages.DSL_GRAMMAR_ID));
            		}
            	}
                // A grammar without an id cannot be registered, so a null id stops the load.
                if (grammarId == null)
                {
                    throw new DslException(new MessageInfo(DslMessages.DSL_GRAMMAR_ID));
                }
                
                // récuperation de la locale
                String locale;
                String resourcePath = resource.getResourceUrl().getPath();
                // The base name is removed from the file name and the rest gives the locale. For
                // example, "my.grammar_fr.xml" becomes "_fr.xml", then "fr". A file with no suffix
                // leaves ".xml", which does not start with "_".
                mGrammarId = pGrammar.matcher(resourcePath.substring(resourcePath.lastIndexOf('/') + 1));
                locale = mGrammarId.replaceFirst("");
                if (locale.startsWith("_"))
                {
                    locale = locale.substring(1, locale.lastIndexOf('.'));
                    // The locale from the file name is used only when the grammar content has
                    // none. On a conflict, the content wins and a warning is logged.
                    if (StringUtils.isEmpty(gi.getLocale()))
                    {
                        gi.setLocale(locale);
                    }
                    else
                    {
                        if (!gi.getLocale().equals(locale) && LOG.isWarnEnabled())
                        {
                        	LOG.warn(new StringBuilder().append("Grammar with id ").append(grammarId).append(" specifies different locales in file name (").append(locale).append(") and in configuration (").append(gi.getLocale()).append(").").toString());
                        }
                    }
                }
                else
                {
                    // A file without a locale suffix becomes the default variant. If several such
                    // files are found, the last one read decides the default.
                    if (!StringUtils.isEmpty(gi.getLocale()))
                    {
                        locale = gi.getLocale();
                        defaultLocale = locale;
                    }
                    else
                    {
                    	if (LOG.isWarnEnabled())
                    	{
                    		LOG.warn(new StringBuilder().append("Grammar with id ").append(grammarId).append(" does not specify locale for default configuration file.").toString());
                    	}
                        locale = GrammarRepository.DEFAULT_LOCALE;
                        defaultLocale = locale;
                    }
                }
                
                // Two files that resolve to the same locale overwrite each other, and the last one
                // read is kept.
                listGi.put(locale, gi);
            }
            // This replaces every locale previously registered under this id.
            GrammarRepository.GRAMMARS.put(grammarId, listGi);
            if (defaultLocale != null)
            {
            	GrammarRepository.GRAMMARS_DEFAULT_LOCALE.put(grammarId, defaultLocale);
            }
            
            if (LOG.isInfoEnabled())
            {
                LOG.info(new StringBuilder().append("Registered grammar ").append(grammarId).append(" with locales: ").append(listGi.keySet()).append('.').toString());
            }
        }
        else
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("Grammar " + basePath + " not found in classpath.");
            }
        }
    }
    
    /**
     * Gets the grammar.
     *
     * @param id the id
     *
     * @return the grammar
     */
    public static Grammar getFromId(String id)
    {
        return GrammarRepository.getFromId(id, null);
    }

    /**
     * Gets the grammar.
     *
     * @param id the id
     * @param locale the locale
     *
     * @return the grammar
     */
    public static Grammar getFromId(String id, String locale)
    {
        Grammar result = null;
        String defaultLocale;
        HashMap<String, Grammar> listeGrammar = GrammarRepository.GRAMMARS.get(id);
        if (listeGrammar != null)
        {
            if (!StringUtils.isEmpty(locale))
            {
                result = listeGrammar.get(locale);
            }
            // An unknown or empty locale falls back to the default variant. The result is null if
            // the id is unknown or no default was recorded.
            if (result == null)
            {
            	// récupération de la locale par défaut
                defaultLocale = GrammarRepository.GRAMMARS_DEFAULT_LOCALE.get(id);
                
                // récupération de la grammaire pour la locale par défaut
                if(defaultLocale != null) {
                	result = listeGrammar.get(defaultLocale);	
                }
            }
        }

        return result;
    }

    /**
     * List grammar ids.
     *
     * @return the list
     */
    public static List<String> listGrammarIds()
    {
        // The returned list is a copy, so later registrations do not change it.
        return new ArrayList<String>(GrammarRepository.GRAMMARS.keySet());
    }
    
    /**
     * List grammar locales.
     *
     * @param id the id
     *
     * @return the list
     */
    public static List<String> listGrammarLocales(String id)
    {
        List<String> result;
        HashMap<String, Grammar> listeGrammar = GrammarRepository.GRAMMARS.get(id);
        if (listeGrammar != null)
        {
            result = new ArrayList<String>(listeGrammar.keySet());
        }
        else
        {
            result = new ArrayList<String>();
        }
        
        return result;
    }

	/**
	 * Controle de la licence.
	 *
	 * @throws LicenceException
	 *             the licence exception
	 */
	private static void checkLicence() {
		// An end time of 0 or less means the licence never expires. Otherwise it is compared with
		// the current time in epoch milliseconds.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}

	}
}
