package com.dalnevan.dsl.block;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.DslMessages;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.matcher.Matcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Bloc {@link LexerBlock} ne pouvant avoir qu'un seul de ses sous-bloc résolvant un
 * lexer valide et dont le type de {@link LexerParser} ne correspond pas à l'un des
 * Lexer utilisés par un autre bloc.
 */
public class OrLexerBlock extends AbstractLexerBlock {

    /** UID */
    private static final long serialVersionUID = -5879812304630187095L;

    /** Liste des blocs */
    private List<LexerBlock> blocks;
    
	private static final String __MODULE_NAME = "DSL";

	private static final String __LICENCE_VERSION = "2";

	private static long __LICENCE_ENDS = 0L;

	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray()))));

			// LC2, decrypted with the embedded public key, must equal the SHA-256 digest of LC1's
			// UTF-8 bytes, or the class fails to load.
			if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));

			String[] licence = LicenceHelper.LC1.split("\\|");

			// A blank end field means no expiry. A non-numeric value makes the licence invalid.
			if (!licence[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(licence[4]);

			if (!__LICENCE_VERSION.equals(licence[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
			}

			// This is a substring match on "DSL".
			if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}

			checkLicence();

			LicenceHelper.printLicence(licence);

		} catch (LicenceException lex) {
			throw lex;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}

    /**
     * Constructeur
     */
    public OrLexerBlock() {
    }

    /**
     * Constructeur
     * 
     * @param blocks A partir de {@link #blocks}.
     */
    public OrLexerBlock(final List<LexerBlock> blocks) {
        // The list is stored by reference, not copied. A null list makes getResolver fail when it
        // iterates.
        this.blocks = blocks;
    }

    /**
     * @return Valeur de blocks.
     */
    public List<LexerBlock> getBlocks() {
        return this.blocks;
    }

    /**
     * @param blocks blocks à définir.
     */
    public void setBlocks(final List<LexerBlock> blocks) {
        this.blocks = blocks;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalnevan.dsl.block.LexerBlock#getResolver(com.dalnevan.dsl.grammar.grammar
     * )
     */
    /** {@inheritDoc} */
    @Override
    public LexerBlockResolver getResolver(final Grammar grammar)
            throws DslException {
        return new OrBlockResolver(grammar);
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.AbstractLexerBlock#hashCode()
     */
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hash ignores order, matching equals, which compares the two block lists as
        // collections without regard to order.
        return super.hashCode() + MBeanUtils.computeHashCodeNoOrder(this.blocks);
    }

    /*
     * (non-Javadoc)
     * @see com.dalnevan.dsl.block.AbstractLexerBlock#equals(java.lang.Object)
     */
    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (super.equals(o)) {
            final OrLexerBlock block = (OrLexerBlock) o;

            return MBeanUtils.isCollectionsEquivalent(this.blocks,
                    block.blocks);
        }

        return false;
    }

    /**
     * Implémentation logique du résolver du bloc OrLexerBlock.
     */
    protected class OrBlockResolver extends AbstractLexerBlockResolver {

        /** UID */
        private static final long serialVersionUID = 1L;

        /** Grammaire d'exécution */
        private final Grammar grammar;

        /** Map d'association Lexer résolu / Bloc résolu */
        private final IdentityHashMap<Lexer, LexerBlockResolver> allLexToBlock;
        
        /** Map d'association Lexer utilisé / Bloc résolu */
        private final IdentityHashMap<Lexer, LexerBlockResolver> lexToBlock;

        /** Map d'association bloc résolu / Lexer(s) utilisé(s) */
        private final IdentityHashMap<LexerBlockResolver, List<Lexer>> blockToLexers;

        /*
         * Initialisation des maps
         */ {
            // IdentityHashMap keys by reference, so two lexers that are equal but distinct stay
            // separate. A lexer shared by two sub-blocks is detected only if it is the same
            // instance.
            this.allLexToBlock = new IdentityHashMap<Lexer, LexerBlockResolver>();
            this.lexToBlock = new IdentityHashMap<Lexer, LexerBlockResolver>();
            this.blockToLexers = new IdentityHashMap<LexerBlockResolver, List<Lexer>>();
        }

        /**
         * Constructeur
         * 
         * @param grammar Valeur de {@link #grammar}
         * 
         * @throws DslException En cas d'erreur de validation
         */
        protected OrBlockResolver(final Grammar grammar) throws DslException {
            this.grammar = grammar;

            LexerBlockResolver resolver;
            List<Lexer> lexers;

            // Each sub-block is resolved against the same grammar. For example, blocks resolving
            // [A] and [B] give lexToBlock {A→r1, B→r2}. Blocks resolving [A] and [A] throw an
            // exception.
            for (LexerBlock block : OrLexerBlock.this.blocks) {
                resolver = block.getResolver(OrBlockResolver.this.grammar);
                lexers = resolver.resolveLexers(OrBlockResolver.this.grammar);

                for (Lexer lexer : lexers) {
                    // A lexer already assigned, by an earlier block or earlier in this block's own
                    // list, is reported.
                    if (this.lexToBlock.containsKey(lexer)) {
                        throw new DslException(new MessageInfo(
                                DslMessages.DSL_VAL_LEXER_ASSIGNED_TO_SEVERAL_BLOCKS, lexer.getId(),
                                "OrLexerBlock"));
                    }

                    // Mise à jour des map
                    this.lexToBlock.put(lexer, resolver);
                    this.allLexToBlock.put(lexer, resolver);
                }

                this.blockToLexers.put(resolver, lexers);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlock.LexerBlockResolver#internalResolveLexers
         * (com.dalnevan.dsl.grammar.grammar)
         */
        /**
         * Retourne une copie des clefs de {@link #lexToBlock}.
         */
        @Override
        protected List<Lexer> internalResolveLexers(final Grammar grammar)
                throws DslException {
            // The result is a fresh copy, so callers cannot change lexToBlock through it.
            // Identity-map iteration order is unspecified, so the order of the returned lexers is
            // not stable.
            return new ArrayList<Lexer>(this.lexToBlock.keySet());
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlock.LexerBlockResolver#consume(com.dalnevan
         * .dsl.lexer.LexerParser)
         */
        /**
         * Délègue à {@link LexerBlockResolver#consume(LexerParser)} du bloc courant identifié dans
         * {@link #lexToBlock} par {@link LexerParser#getLexer()}. Récupère la liste
         * des {@link Lexer} utilisés par le bloc via
         * {@link LexerBlockResolver#resolveLexers(Grammar)}. Mis à jour de
         * {@link #lexToBlock} et {@link #blockToLexers} à partir de ces nouveaux
         * {@link Lexer}.
         * 
         * @param parser {@inheritDoc}
         * 
         * @throws DslException {@inheritDoc}
         */
        @Override
        public void consume(final LexerParser parser) throws DslException {
            // The parser's lexer must be currently offered. A lexer that is no longer in
            // lexToBlock gives a null currentBlock and a NullPointerException.
            super.consume(parser);

            // Récupération du bloc à partir du lexer
            final LexerBlockResolver currentBlock = this.lexToBlock.get(parser.getLexer());

            // La consomation se fait sur le bloc résolu actuel
            currentBlock.consume(parser);

            // Mise à jour des lexers du bloc, qui peuvent avoir changé
            final List<Lexer> lexers = currentBlock.resolveLexers(this.grammar);

            // Mise à jour des map
            for (Lexer lexer : this.blockToLexers.put(currentBlock, lexers)) {
                this.lexToBlock.remove(lexer);
            }

            // allLexToBlock keeps every lexer ever offered, so inject and isExcluded also find
            // the new ones.
            for (Lexer lexer : lexers) {
                this.lexToBlock.put(lexer, currentBlock);
                this.allLexToBlock.put(lexer, currentBlock);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlock.LexerBlockResolver#inject(java.lang
         * .Object, com.dalnevan.dsl.lexer.LexerParser)
         */
        /**
         * Injecte via le {@link LexerBlockResolver} associé et identifié dans
         * {@link #allLexToBlock} via le {@link LexerParser#getLexer()}.
         * 
         * @param injectable {@inheritDoc}
         * @param parser {@inheritDoc}
         * 
         * @throws UtilsException {@inheritDoc}
         */
        @Override
        public void inject(final Object injectable, final LexerParser parser)
                throws UtilsException {
            // allLexToBlock is used rather than lexToBlock, so injection still works for a lexer
            // that its block stopped offering after consume.
            this.allLexToBlock.get(parser.getLexer()).inject(injectable, parser);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlock.LexerBlockResolver#isExcluded(com.
         * massa.dsl.matcher.Matcher)
         */
        /**
         * Identifie le {@link LexerBlockResolver} à utiliser dans {@link #allLexToBlock}
         * depuis le {@link Matcher#getLexerParser()} utilisé.
         * 
         * @param matcher {@inheritDoc}
         * 
         * @return {@inheritDoc}
         * 
         * @throws DslException {@inheritDoc}
         */
        @Override
        public boolean isExcluded(final Matcher matcher) throws DslException {
            // An unknown lexer gives null and a NullPointerException. Lookup uses the full history
            // map, like inject.
            return this.allLexToBlock.get(matcher.getLexerParser().getLexer()).isExcluded(matcher);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlock.LexerBlockResolver#isMinConsommationReached
         * ()
         */
        /**
         * Vérifie que tous les blocs identifiés dans {@link #blockToLexers} ont atteint
         * leur minimum de consumation via
         * {@link LexerBlockResolver#isMinConsommationReached()}.
         * 
         * @return {@inheritDoc}
         */
        @Override
        public boolean isMinConsommationReached() {
            if (!super.isMinConsommationReached()) {
                return false;
            }

            // Every sub-block must reach its minimum, not just the one that was consumed.
            for (LexerBlockResolver block : this.blockToLexers.keySet()) {
                if (!block.isMinConsommationReached()) {
                    return false;
                }
            }

            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dalnevan.dsl.block.AbstractLexerBlock.LexerBlockResolver#getBlock()
         */
        /**
         * Renvoie le bloc {@link OrLexerBlock} englobant.
         */
        @Override
        public LexerBlock getBlock() {
            return OrLexerBlock.this;
        }
    }
    
	private static void checkLicence() {
		// Licence temporaire
		if (__LICENCE_ENDS > 0 && (System.currentTimeMillis() > __LICENCE_ENDS)) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
