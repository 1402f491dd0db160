/*
 * Builds a syntax scheme as a tree of elements. Callers open and close sequential (AND) and
 * parallel (OR) modes and add label, lexer-reference, renderable or empty elements, and these are
 * nested into element groups that a subclass supplies through the two factory methods. The open,
 * close and add methods share a stack of saved modes and a stack of enclosing groups, so each open
 * must be matched by a close before render is called. Groups measure themselves (length and
 * heights) for layout, and they flatten or collapse children as they are added and closed. A
 * static initializer checks a licence record when the class is loaded.
 */
package com.dalnevan.dsl.doc;

import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.crypto.Cipher;

public abstract class SyntaxicScheme
{
    /**
     * AND builds a sequential group, whose children follow one another. OR builds a parallel
     * group, whose children are alternatives.
     */
    private static enum Mode{OR, AND};
    
    /**
     * Holds the mode that was current before each open, one entry per openMode call, so closeMode
     * can restore it.
     */
    private final Deque<Mode> modes = new LinkedList<Mode>();
    private Mode currentMode = Mode.AND;
    /**
     * Holds the enclosing groups. Only opens that switch mode push a group here, so this stack can
     * be shorter than modes.
     */
    private final Deque<ElementGroup> elementGroups = new LinkedList<ElementGroup>();
    /**
     * The root is a sequential group that drops empty elements. It becomes the enclosing group for
     * whatever is built on top of it.
     */
    private ElementGroup currentElementGroup = getElementGroup(currentMode, false, false);

    public SyntaxicScheme()
    {
        // do nothing
    }
    
    public void openSequentialMode()
    {
        openMode(Mode.AND, false, false);
    }

    public void openParallelMode(boolean authorizeEmptyElements, boolean multiple)
    {
        openMode(Mode.OR, authorizeEmptyElements, multiple);
    }

    /**
     * When the requested mode equals the current one, no new group is made and later elements go
     * straight into the current group. Only the mode is pushed, so closeMode can tell the two
     * cases apart.
     */
    private void openMode(Mode mode, boolean authorizeEmptyElements, boolean multiple)
    {
        modes.push(currentMode);
        if(mode != currentMode)
        {
            currentMode = mode;
            elementGroups.push(currentElementGroup);
            currentElementGroup = getElementGroup(mode, authorizeEmptyElements, multiple);
        }
    }
    
    /**
     * If the saved mode differs from the current one, this open created a group. That group is
     * compressed into its parent and the parent becomes current again. A close with no matching
     * open finds empty stacks.
     */
    public void closeMode()
    {
        if (modes.peek() != currentMode)
        {

            elementGroups.peek().addElement(currentElementGroup.compress());
            currentElementGroup = elementGroups.pop();
        }
        currentMode = modes.pop();
    }

    /**
     * Add renderable element
     * @param elem
     * @param mandatory
     */
    public void addRenderableElement(Renderable elem, boolean mandatory)
    {
        addElement(newRenderableElement(elem), mandatory);
    }

    /**
     * Add label element
     * @param elem
     * @param mandatory
     */
    public void addElement(String elem, boolean mandatory)
    {
        if(StringUtils.isEmpty(elem))
        {
            addEmptyElement();
            return;
        }
        addElement(newLabelElement(elem), mandatory);
    }

    /**
     * Add lexer ref element.
     * @param elem
     * @param mandatory
     */
    public void addLexerRefElement(String elem, boolean mandatory)
    {
        addElement(newLexerRefElement(elem), mandatory);
    }

    /**
     * Add lexer ref element.
     * @param elem
     * @param mandatory
     */
    public void addLexerRefElement(Lexer elem, boolean mandatory)
    {
        addElement(newLexerRefElement(elem.getId()), mandatory);
    }

    public void addEmptyElement()
    {
        addElement(newEmptyElement(), true);
    }
    
    /**
     * Drops empty elements the group does not allow. It turns other empty elements, such as a
     * blank label or an empty group, into a real EmptyElement. An optional element is wrapped as
     * an OR choice between nothing and the element.
     */
    public void addElement(Element elem, boolean mandatory)
    {
        if(elem.isEmpty() && !currentElementGroup.isAuthorizeEmptyElements()) return;
        if(elem.isEmpty() && !(elem instanceof EmptyElement)) elem = newEmptyElement();
        // The wrap is skipped in OR mode when the group disallows empties, so the element becomes
        // a plain alternative there.
        if(mandatory || currentMode == Mode.OR && !currentElementGroup.isAuthorizeEmptyElements())
            currentElementGroup.addElement(elem);
        else
        {
            // In AND mode this makes a new parallel group. In OR mode it reuses the current group,
            // because the mode is unchanged. For example, two optional labels "a" and "b" in such
            // a group give the set {empty, a, b}: the second EmptyElement equals the first, so the
            // set keeps only one.
            openMode(Mode.OR, true, false);
            currentElementGroup.addElement(newEmptyElement());
            currentElementGroup.addElement(elem);
            closeMode();
        }
    }
    
    /**
     * Renders only the current group, so every opened mode must be closed first or the outer
     * groups are left out.
     */
    public void render(StringBuilder b)
    {
        currentElementGroup.render(b);
    }
    
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        render(builder);
        return builder.toString();
    }
    
    public EmptyElement newEmptyElement()
    {
        return new EmptyElement();
    }

    public LexerRefElement newLexerRefElement(String elem)
    {
        return new LexerRefElement(elem);
    }
    
    public LabelElement newLabelElement(String elem)
    {
        return new LabelElement(elem);
    }

    /**
     * A null renderable becomes an EmptyElement, and anything else becomes a label holding its
     * renderForScheme text.
     */
    public Element newRenderableElement(Renderable elem)
    {
        if(elem == null) return newEmptyElement();
        else return newLabelElement(elem.renderForScheme());
    }
    
    public abstract AbstractSequentialElementGroup newSequentialElementGroup(boolean authorizeEmptyElements);
    public abstract AbstractParallelElementGroup newParallelElementGroup(boolean authorizeEmptyElements, boolean multiple);
    
    private ElementGroup getElementGroup(Mode mode, boolean authorizeEmptyElements, boolean multiple)
    {
        if(mode == Mode.OR) return newParallelElementGroup(authorizeEmptyElements, multiple);
        else return newSequentialElementGroup(authorizeEmptyElements);
    }

    public interface Element
    {
        void render(StringBuilder b);
        boolean isEmpty();
        int length();
        int heightAbove();
        int height();
    }
    
    public interface ElementGroup extends Element
    {
        void addElement(Element elem);
        boolean isAuthorizeEmptyElements();
        Element compress();
    }
    
    public abstract static class AbstractElement implements Element
    {
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            render(builder);
            return builder.toString();
        }
    }
    
    /**
     * This class is not static, so compress can reach the outer newEmptyElement factory. Rendering
     * is left to the concrete subclasses.
     */
    public abstract class AbstractElementGroup extends AbstractElement implements ElementGroup
    {
        protected final Collection<Element> elements;
        protected final boolean authorizeEmptyElements;
        
        public AbstractElementGroup(boolean authorizeEmptyElements)
        {
            this.authorizeEmptyElements = authorizeEmptyElements;
            // The choice is made in the constructor, so subclasses must answer elementsAreUnique
            // without relying on their own fields. Sequential groups keep order and duplicates,
            // and parallel groups drop duplicate alternatives.
            if(elementsAreUnique()) elements = new LinkedHashSet<Element>();
            else elements = new ArrayList<Element>();
        }

        public void addElement(Element elem)
        {
            // Empty children are dropped before flattening, and the recursive call applies the
            // same filter to each child that is merged in.
            if(!authorizeEmptyElements && elem.isEmpty()) return;
            // A child group of exactly this class is merged into this group rather than nested, so
            // OR inside OR becomes a single set of alternatives.
            if(elem.getClass().equals(getClass()))
            {
                AbstractElementGroup elementGroup = (AbstractElementGroup)elem;
                for(Element element:elementGroup.elements)
                    this.addElement(element);
            }
            else elements.add(elem);
        }

        /**
         * compress element if only one element in element group or transform empty elements into real EmptyElement
         */
        public Element compress()
        {
            // A group with one child is replaced by that child. A group with no children falls to
            // the else branch and returns itself, which is empty and is then dropped by a parent
            // that disallows empties.
            if(elements.size() == 1)
            {
                return elements.iterator().next();
            }
            else
            {
                List<Element> list;
                for(ListIterator<Element> iter = (list = new ArrayList<Element>(elements)).listIterator(); iter.hasNext();)
                {
                    Element child = iter.next();
                    if(child.isEmpty()) iter.set(newEmptyElement());
                }
                // The children are rebuilt from the copied list. In a set-based group, several
                // empty children therefore collapse into one EmptyElement, kept at the position
                // where the first one appeared.
                elements.clear();
                elements.addAll(list);
                return this;
            }
        }
        
        /**
         * This is true when every child is empty, and also when there are no children.
         */
        public boolean isEmpty()
        {
            for(Element element:elements)
                if(!element.isEmpty()) return false;
            return true;
        }

        public boolean isAuthorizeEmptyElements()
        {
            return authorizeEmptyElements;
        }
        
        /**
         * Hash and equality depend on the concrete class and on the children, so two groups with
         * the same children in the same order compare equal.
         */
        public int hashCode()
        {
            return getClass().hashCode() * elements.hashCode();
        }
        
        public boolean equals(Object obj)
        {
            if(obj == null || !obj.getClass().equals(getClass())
                || !elements.equals(((AbstractElementGroup)obj).elements)) return false;
            else return true;
        }
        
        public abstract boolean elementsAreUnique();
    }
    
    public abstract class AbstractSequentialElementGroup extends AbstractElementGroup
    {
        public AbstractSequentialElementGroup(boolean authorizeEmptyElements)
        {
            super(authorizeEmptyElements);
        }

        /**
         * A sequence's width is the sum of its children, and its height is the tallest child. For
         * example, a label "ab" followed by the reference [x] gives a length of 2+3=5 and a height
         * of 1.
         */
        public int length()
        {
            int i = 0;
            for(Element element:elements)
                i += element.length();
            return i;
        }
        
        public int heightAbove()
        {
            int i = 0;
            for(Element element:elements)
                i = Math.max(i, element.heightAbove());
            return i;
        }
        
        public int height()
        {
            int i = 0;
            for(Element element:elements)
                i = Math.max(i, element.height());
            return i;
        }
        
        public boolean elementsAreUnique()
        {
            return false;
        }
    }
    
    public abstract class AbstractParallelElementGroup extends AbstractElementGroup
    {
        protected boolean multiple;
        
        public AbstractParallelElementGroup(boolean authorizeEmptyElements, boolean multiple)
        {
            super(authorizeEmptyElements);
            this.multiple = multiple;
        }

        /**
         * Alternatives are stacked, so the width is the widest alternative and the height is their
         * sum. For example, {empty, "ab"} gives a length of 2 and a height of 2.
         */
        public int length()
        {
            int i = 0;
            for(Element element:elements)
                i = Math.max(i, element.length());
            return i;
        }
        
        public int heightAbove()
        {
            // The height above is taken from the first alternative alone, in insertion order, and
            // is 0 when there are none.
            if(!elements.isEmpty())
                return elements.iterator().next().heightAbove();
            return 0;
        }

        public int height()
        {
            int i = 0;
            for(Element element:elements)
                i += element.height();
            return i;
        }
        
        public boolean elementsAreUnique()
        {
            return true;
        }
    }
    
    public static class EmptyElement extends AbstractElement
    {
        public void render(StringBuilder sb)
        {
            // do nothing
        }

        public int length()
        {
            return 0;
        }

        public int heightAbove()
        {
            return 0;
        }
        
        public int height()
        {
            // Height is 1 although length is 0, so an empty alternative still takes one row in a
            // parallel group.
            return 1;
        }
        
        public boolean isEmpty()
        {
            return true;
        }
        
        public int hashCode()
        {
            return 1;
        }
        public boolean equals(Object obj)
        {
            return obj instanceof EmptyElement;
        }
    }
    
    /**
     * Length counts the raw text, not the XML-escaped text that render writes.
     */
    public static class LabelElement extends AbstractElement
    {
        private String elem;

        public LabelElement(String elem)
        {
           this.elem = elem;
        }
        
        public void render(StringBuilder sb)
        {
            sb.append(StringUtils.escapeXml(elem));
        }

        public int length()
        {
            return elem.length();
        }
        
        public int heightAbove()
        {
            return 0;
        }
        
        public int height()
        {
            return 1;
        }

        /**
         * Both null and "" count as empty, which lets addElement replace a blank label with an
         * EmptyElement.
         */
        public boolean isEmpty()
        {
            return elem == null || elem.isEmpty();
        }

        public int hashCode()
        {
            return elem.hashCode();
        }
        public boolean equals(Object obj)
        {
            if(obj instanceof LabelElement && MBeanUtils.eq(((LabelElement)obj).elem, elem)) return true;
            else return false;
        }
    }

    /**
     * A reference is never empty, even with blank text. Its length adds 2 for the square brackets
     * that render writes around it.
     */
    public static class LexerRefElement extends AbstractElement
    {
        private final String elem;

        public LexerRefElement(String elem)
        {
           this.elem = elem;
        }
        
        public void render(StringBuilder sb)
        {
            sb.append('[').append(StringUtils.escapeXml(elem)).append(']');
        }

        public int length()
        {
            return elem.length()+2;
        }
        
        public int heightAbove()
        {
            return 0;
        }
        
        public int height()
        {
            return 1;
        }
        
        public boolean isEmpty()
        {
            return false;
        }
        
        public int hashCode()
        {
            return 7 * elem.hashCode();
        }
        
        public boolean equals(Object obj)
        {
            if(obj instanceof LexerRefElement && MBeanUtils.eq(((LexerRefElement)obj).elem, elem)) return true;
            else return false;
        }
    }

    //licence stuff
    private static final String __MODULE_NAME = "DSL";
    private static final String __LICENCE_VERSION = "2";
    /**
     * The expiry time in epoch milliseconds. It stays 0, meaning no expiry, when the record's
     * expiry field is blank.
     */
    private static long __LICENCE_ENDS = 0;
    /**
     * Runs once when the class is initialized. An unchecked LicenceException thrown here makes the
     * JVM report an ExceptionInInitializerError, and the class cannot then be used.
     */
    static
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Decrypts with an embedded X.509-encoded RSA public key, using PKCS#1 padding.
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
            // The record is accepted only if the decrypted signature bytes equal the SHA-256
            // digest of the record text encoded as UTF-8.
            if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            // The record is split on '|'. Field 1 is the version, field 2 the modules and field 4
            // the expiry. The expiry is parsed before the version and module are checked.
            String[] lic = LicenceHelper.LC1.split("\\|");
            if(!lic[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(lic[4]);
            if(!__LICENCE_VERSION.equals(lic[1]))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            // The module field passes when it contains the text DSL, for example as one entry in a
            // semicolon-separated list.
            if(!lic[2].matches(".*\\;?DSL\\;?.*"))
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            checkLicence();
            LicenceHelper.printLicence(lic);
        }
        catch (LicenceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
    
    private static void checkLicence()
    {
        // A zero or negative expiry means no limit. Otherwise the current wall-clock time must not
        // be later than the expiry.
        if(__LICENCE_ENDS > 0)
            if(System.currentTimeMillis() > __LICENCE_ENDS)
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
}
