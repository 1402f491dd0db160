/*
 * Documents an object lexer made of an optional start matcher, a list of sub-lexer blocks and an
 * optional end matcher. handle builds the common bean through super.handle, then adds a start bean
 * and an end bean from the matcher handler registry and one bean per block from the block handler
 * registry, in the lexer's order. updateContentScheme later writes those block beans into the
 * scheme, wrapping them in a sequential or parallel mode when there are two or more. Both methods
 * cast to ObjectLexerHandlerBean, which the getBeanInstance override here supplies. As in the
 * other handlers, a static initializer checks the embedded licence when the class loads.
 */
package com.dalnevan.dsl.doc.lexerhandler;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.blockhandler.LexerBlockHandlerBean;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.LexerUnicity;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.ObjectLexer;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Object lexer handler implementation.
 */
public class ObjectLexerHandler extends StartEndLexerHandler {

    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * Expiry in epoch milliseconds; 0 means no expiry.
     */
    private static long __LICENCE_ENDS = 0;

    static {    
        __LICENCE_ENDS = 0;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE,
                      KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // Loading stops with an invalid-licence error unless the decrypted signature equals
            // the digest of the licence text.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] licence;
            // Field 4 is optional; when it is present it must be a number, or parsing throws and
            // the licence is reported invalid.
            if (!(licence = LicenceHelper.LC1.split("\\|"))[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            }
            if (!__LICENCE_VERSION.equals(licence[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
            }
            // The check passes when field 2 contains the module name anywhere in its text.
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
            checkLicence();
            LicenceHelper.printLicence(licence);
        } catch (LicenceException t) {
            // Licence errors pass through with their own message; every other failure becomes an
            // invalid-licence error.
            throw t;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    /** {@inheritDoc} */
    public ObjectLexerHandlerBean handle(RenderingDataBuilder renderingDataBuilder, 
                Grammar grammar, Lexer lexer, LexerParser parser, boolean anonymous) throws DslException {        
        // The cast holds only if the bean was created through getBeanInstance, which this class
        // overrides to return ObjectLexerHandlerBean.
        ObjectLexerHandlerBean bean = (ObjectLexerHandlerBean) super.handle(renderingDataBuilder, grammar, lexer, parser, anonymous);
        
        LexerMatcher start;
        // resolveStart may return null, and then start stays unset. Otherwise the matcher's
        // runtime class selects its handler from the registry, which is called in START mode.
        if ((start = lexer.resolveStart(parser)) != null) {
            bean.setStart(DslDocGen.MATCHER_HANDLERS.getHandlerInstance(start.getClass()).
                    handle(renderingDataBuilder, grammar, start, parser, LexerMatcherHandler.Mode.START));
        }

        List<LexerBlock> lexerBlocks;
        // A null block list leaves lexerBlocks null, and updateContentScheme then writes no
        // content. An empty list is stored as an empty list instead.
        if ((lexerBlocks = ((ObjectLexer) lexer).getBlocks()) != null) {
            bean.setLexerBlocks(new ArrayList<LexerBlockHandlerBean>());
            for (LexerBlock lexerBlock : lexerBlocks) {
                // Each block is handled by the handler registered for its runtime class. The beans
                // are appended in the lexer's block order, which sequential mode later reproduces.
                LexerBlockHandlerBean lexerBlockHandlerBean = 
                    
                    DslDocGen.BLOCK_HANDLERS.getHandlerInstance(lexerBlock.getClass()).
                            handle(renderingDataBuilder, grammar, lexerBlock, parser);
                bean.getLexerBlocks().add(lexerBlockHandlerBean);
                
                
            }
        }

        LexerMatcher end;
        // The end matcher is resolved last and handled in END mode. A null result leaves end
        // unset.
        if ((end = lexer.resolveEnd(parser)) != null) {
            bean.setEnd(DslDocGen.MATCHER_HANDLERS.getHandlerInstance(end.getClass()).
                    handle(renderingDataBuilder, grammar, end, parser, LexerMatcherHandler.Mode.END));
        }
        
        return bean;
    }

    /** {@inheritDoc} */
    public void updateContentScheme(StartEndLexerHandlerBean slexerHandlerBean, SyntaxicScheme scheme) throws DslException {
        // The cast relies on the bean having come from handle, which always builds an
        // ObjectLexerHandlerBean through getBeanInstance.
        ObjectLexerHandlerBean olexerHandlerBean = (ObjectLexerHandlerBean) slexerHandlerBean;

        // A null block list means no content is written. A list with one block is rendered
        // directly without opening a mode.
        if (olexerHandlerBean.getLexerBlocks() != null) {
            //a grouping mode is opened only if there are several sub-lexers,
            //there is no need to open a grouped mode if only one sub-lexer exists
            if (olexerHandlerBean.getLexerBlocks().size() > 1) {
                //ordered lexers are generated in scheme as sequence mode
                if (slexerHandlerBean.getLexer().isOrdered()) {
                    scheme.openSequentialMode();
                } else {
                    //finds if there are at least one mandatory lexer, or one multiple
                    boolean mandatories = false;
                    boolean multiples = false;
                    // For example, block A (mandatory, single) and block B (optional, multiple)
                    // set both flags to true, so the parallel mode is opened with false as its
                    // first argument and true as its second.
                    for (LexerBlockHandlerBean lexerBlockHandlerBean : olexerHandlerBean.getLexerBlocks()) {
                        mandatories = mandatories 
                            || lexerBlockHandlerBean.getLexerBlock().isMandatory();
                        multiples = multiples 
                            || lexerBlockHandlerBean.getLexerBlock().getUnicity() == LexerUnicity.multiple;
                    }
                    //unordered lexers are generated in scheme as grouped mode
                    //if there is no mandatory, group is open
                    //if there is several childs or one multiple, group is multiple
                    scheme.openParallelMode(!mandatories, 
                            olexerHandlerBean.getLexerBlocks().size() > 1 || multiples);
                }
            }
            //for each lexer block, renders child elements
            for (LexerBlockHandlerBean lexerBlockHandlerBean : olexerHandlerBean.getLexerBlocks()) {
                // Each block bean goes back to the handler registered for its block class, so it
                // is rendered by the same handler that built it in handle.
                DslDocGen.BLOCK_HANDLERS.getHandlerInstance(lexerBlockHandlerBean.getLexerBlock().getClass()).
                        updateScheme(lexerBlockHandlerBean, scheme);
            }
            if (olexerHandlerBean.getLexerBlocks().size() > 1) {
                // The same size test guards the opening and the closing of the mode, so opens and
                // closes stay paired around the block output.
                scheme.closeMode();
            }
        }
    }

    /** {@inheritDoc} */
    public ObjectLexerHandlerBean getBeanInstance() {
        // This override makes the inherited handle produce the bean type that handle and
        // updateContentScheme both cast to.
        return new ObjectLexerHandlerBean();
    }
    
    /** Bean for object lexer handler. */
    public static class ObjectLexerHandlerBean extends StartEndLexerHandlerBean {

        //lexer block instances
        private List<LexerBlockHandlerBean> lexerBlocks;

        /**@return the lexerBlocks*/
        public List<LexerBlockHandlerBean> getLexerBlocks() {
            // Returns the list that handle appends to directly. It is null when the lexer had no
            // block list, and otherwise holds one bean per block, in block order.
            return lexerBlocks;
        }

        /**@param lexerBlocks the lexerBlocks to set*/
        public void setLexerBlocks(List<LexerBlockHandlerBean> lexerBlocks) {
            this.lexerBlocks = lexerBlocks;
        }
    }

    private static void checkLicence() {
        // Called once from the static initializer; it throws only when a non-zero expiry is
        // earlier than the current time.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

}
