/*
 * Markwon plugin that turns a commonmark node tree into styled text. Most renderers record
 * visitor.length() before writing, then append their output. Next they set whatever render props
 * the node's span factory reads, such as the link destination, list item type and number, heading
 * level, code block info or image props. Finally they request spans over the range they wrote. The
 * Text renderer also notifies the listeners in pendingListeners with each literal and its offset.
 * Rendering changes OrderedList start numbers as items are visited, and afterSetText and
 * beforeSetText adjust the TextView around the result.
 */
package richtext;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.SimpleBlockNodeVisitor;
import io.noties.markwon.core.factory.BlockQuoteSpanFactory;
import io.noties.markwon.core.factory.CodeBlockSpanFactory;
import io.noties.markwon.core.factory.CodeSpanFactory;
import io.noties.markwon.core.factory.EmphasisSpanFactory;
import io.noties.markwon.core.factory.HeadingSpanFactory;
import io.noties.markwon.core.factory.LinkSpanFactory;
import io.noties.markwon.core.factory.ListItemSpanFactory;
import io.noties.markwon.core.factory.StrongEmphasisSpanFactory;
import io.noties.markwon.core.factory.ThematicBreakSpanFactory;
import io.noties.markwon.core.spans.OrderedListItemSpan;
import io.noties.markwon.core.spans.TextViewSpan;
import io.noties.markwon.image.ImageProps;

import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.Block;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;

/**
 * Maps each node class to a renderer (configureVisitor) and a span factory (configureSpansFactory).
 * It also sets up the TextView's movement method (afterSetText) and post-processes the rendered
 * text (beforeSetText).
 */
public class MarkdownPlugin extends AbstractMarkwonPlugin {

    /**
     * Called from the Text renderer once per Text node, after its literal is appended, with start
     * being the literal's offset in the output. Inline code and code blocks append their text
     * directly, so their text never reaches listeners.
     */
    public interface TextAddedListener {
        void onTextAdded(MarkwonVisitor visitor, String added, int start);
    }

    /**
     * Shared by every render through this plugin. Listeners are only ever added, never removed,
     * and are called in the order they were added.
     */
    private final List<TextAddedListener> pendingListeners = new ArrayList<TextAddedListener>(0);
    /**
     * False by default, and afterSetText installs LinkMovementMethod only while this is false.
     */
    private boolean linksEnabled;

    /**
     * Protected, so code outside this package gets instances through create() or a subclass.
     */
    protected MarkdownPlugin() {

    }

    /**
     * True only when the paragraph has a grandparent that is a ListBlock whose isTight() is true. A missing
     * parent or grandparent gives false.
     */
    private static boolean isInTightList(Paragraph paragraph)
    {
        Node grandparent;
        Node parent  = paragraph.getParent();
        if(parent != null) {
            grandparent = parent.getParent();
            if(grandparent instanceof   ListBlock) {
                return ((ListBlock)grandparent).isTight();
            }
        }
        return false;
    }
    
    /**
     * An Image nested in a Link sees this Link as its parent, which the Image renderer records
     * under REPLACEMENT_TEXT_IS_LINK.
     */
    private static void registerLink(MarkwonVisitor.Builder builder)
    {
        builder.on(Link.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Link) node);
                    }
                    public void render(MarkwonVisitor visitor, Link node) {
                        // The start offset is taken before visitChildren runs, so setSpansForNodeOptional receives
                        // the point where this node's output begins. The same pattern recurs in
                        // the renderers below.
                        final int len = visitor.length();
                        visitor.visitChildren(node);
                        String destination =  node.getDestination();
                        // Set after the children are visited and before setSpansForNodeOptional is called for this node.
                        CoreProps.LINK_DESTINATION.set(visitor.renderProps(), destination);
                        visitor.setSpansForNodeOptional(node, len);
                    }
                });
    }

    private static void registerListItem(MarkwonVisitor.Builder builder)
    {
        builder.on(ListItem.class,
                new MarkwonVisitor.NodeVisitor<Node>()
                {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (ListItem) node);
                    }
                    // Children, usually paragraphs, are rendered first, and nested lists are
                    // rendered as part of them. The item's span therefore runs from length to the
                    // end of its last child, nested list included.
                    public void render(MarkwonVisitor visitor, ListItem item) {
                        final int length = visitor.length();
                        visitor.visitChildren(item);
                        final Block block = item.getParent();
                        if(block instanceof  OrderedList ){
                            OrderedList orderedList = (OrderedList)block;
                            // The number is read first and the start number is advanced afterwards on the shared
                            // parent, so siblings number consecutively: a list starting at 3 gives
                            // 3, 4, 5.
                            final int number = orderedList.getStartNumber();
                            // Both props are set before setSpansForNodeOptional below, which
                            // builds the item span from them.
                            CoreProps.LIST_ITEM_TYPE.set(visitor.renderProps(), CoreProps.ListItemType.ORDERED);
                            CoreProps.ORDERED_LIST_ITEM_NUMBER.set(visitor.renderProps(), number);
                            // This leaves the parent advanced once per item: after a list starting
                            // at 1 with three items has rendered, its start number is 4.
                            orderedList.setStartNumber(1+orderedList.getStartNumber());
                        }
                        else {
                            CoreProps.LIST_ITEM_TYPE.set(visitor.renderProps(), CoreProps.ListItemType.BULLET);
                            // Depth counts ListItem ancestors, excluding the item itself.
                            CoreProps.BULLET_LIST_ITEM_LEVEL.set(visitor.renderProps(),  countListDepth(item));
                        }
                        visitor.setSpansForNodeOptional(item, length);
                        // A newline is ensured only when another sibling follows, so the last item
                        // adds none here.
                        if(visitor.hasNext(item)) {
                            visitor.ensureNewLine();
                        }
                    }
                });
    }

   /**
    * Counts ListItem nodes strictly above node. A top-level item gives 0, and an item inside one other
    * item gives 1.
    */
   private static int countListDepth(Node node)
   {
        Node n = node.getParent();
        int count = 0;
        // Walks all the way to the root. Ancestors that are not ListItem nodes, such as lists and
        // block quotes, are passed over without being counted.
        while(n != null) {
            if(n instanceof ListItem) {
                count++;
            }
            n = n.getParent();
        }
        return count;
    }

    /**
     * OrderedList and BulletList both use SimpleBlockNodeVisitor. configureSpansFactory sets no
     * factory for either, so list styling comes from each ListItem's span.
     */
    private static void registerOrderedList(MarkwonVisitor.Builder builder) {
        builder.on(OrderedList.class,
                new SimpleBlockNodeVisitor());
    }

    private static void registerParagraph(MarkwonVisitor.Builder builder) {
        builder.on(Paragraph.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Paragraph) node);
                    }
                    public void render(MarkwonVisitor visitor, Paragraph paragraph) {
                        // blockStart and blockEnd are called only for paragraphs that are not in a tight list. The
                        // flag is stored under PARAGRAPH_IS_IN_TIGHT_LIST in both cases.
                        boolean inTightList = isInTightList(paragraph);
                        if (!inTightList) {
                            visitor.blockStart(paragraph);
                        }
                        text:
                        {
                            final int len = visitor.length();
                            visitor.visitChildren(paragraph);
                            CoreProps.PARAGRAPH_IS_IN_TIGHT_LIST.set(visitor.renderProps(), inTightList);
                            visitor.setSpansForNodeOptional(paragraph, len);
                        }
                        if(!inTightList) {
                            visitor.blockEnd(paragraph);
                        }
                    }
                });
    }



    private static void registerSoftBreak(MarkwonVisitor.Builder builder) {
        builder.on(SoftLineBreak.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (SoftLineBreak) node);
                    }
                    // A soft line break becomes a single space, so "a" and "b" on consecutive
                    // source lines of one paragraph render as "a b".
                    public void render(MarkwonVisitor visitor, SoftLineBreak softLineBreak) {
                        visitor.builder().append(' ');
                    }
                });
    }

    private static void registerStrongEmphasis(MarkwonVisitor.Builder builder) {
        builder.on(StrongEmphasis.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (StrongEmphasis) node);
                    }
                    public void render(MarkwonVisitor visitor, StrongEmphasis strongEmphasis) {
                        // The start is recorded before the children are visited. For "**a *b***"
                        // the strong span covers "a b", and the inner emphasis span covers only
                        // "b".
                        final int length = visitor.length();
                        visitor.visitChildren(strongEmphasis);
                        visitor.setSpansForNodeOptional(strongEmphasis, length);
                    }
                });
    }


    /**
     * Not static, unlike the other register methods, because the renderer reads the instance field
     * pendingListeners.
     */
    private void registerText(MarkwonVisitor.Builder builder)
    {
        builder.on(Text.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Text) node);
                    }

                    public void render(MarkwonVisitor visitor, Text text)
                    {
                        String literal = text.getLiteral();
                        // The offset is computed after append adds the literal. Example: an output
                        // length of 15 after appending "hello" gives start 15 - 5 = 10.
                        visitor.builder().append(literal);
                        if(!pendingListeners .isEmpty()) {
                            int start = visitor.length() - literal.length();
                            // The loop iterates the live list, so a listener must not call
                            // addTextListener from inside onTextAdded; doing so makes the
                            // ArrayList iterator throw ConcurrentModificationException.
                            final List<TextAddedListener> listeners = pendingListeners;
                            for(TextAddedListener listener : listeners) {
                                listener.onTextAdded(visitor, literal, start);
                            }
                        }
                    }
                });
    }

    private static void registerThematicBreak(MarkwonVisitor.Builder builder) {
        builder.on(ThematicBreak.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (ThematicBreak) node);
                    }

                    public void render(MarkwonVisitor visitor, ThematicBreak node)
                    {
                        // Output is a single non-breaking space, so the range passed to setSpansForNodeOptional is one
                        // character long.
                        char hr = '\u00a0';
                        visitor.blockStart(node);
                        // length is read after blockStart, so anything blockStart appends lies
                        // outside the span. Headings, block quotes and code blocks use the same
                        // ordering.
                        int len = visitor.length();
                        visitor.builder().append(hr);
                        visitor.setSpansForNodeOptional(node, len);
                        visitor.blockEnd(node);
                    }
                });

    }


    /**
     * Emits a non-breaking space, a newline and the text from visitor.configuration().syntaxHighlight().highlight(info, code),
     * calls ensureNewLine(), then emits another non-breaking space. The whole range, starting at the first
     * non-breaking space, gets CODE_BLOCK_INFO set to info.
     */
    static void renderCodeBlock(
            final MarkwonVisitor visitor,
            String info,
            String code ,
            final Node node
    )
    {
        final char nbsp = '\u00a0';
        visitor.blockStart(node);
        final int length = visitor.length();
        visitor.builder()
                        .append(nbsp)
                        .append('\n')
                        .append(visitor.configuration()
                                     .syntaxHighlight()
                                     .highlight(info, code));
        // ensureNewLine comes before the closing non-breaking space, so that space starts a line
        // of its own after the highlighted code.
        visitor.ensureNewLine();
        visitor.builder().append(nbsp);

        CoreProps.CODE_BLOCK_INFO.set(visitor.renderProps(), info );
        visitor.setSpansForNodeOptional(node, length);
        visitor.blockEnd(node);
    }


    private static void registerBlockQuote(MarkwonVisitor.Builder builder) {
        builder.on(BlockQuote.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (BlockQuote) node);
                    }
                    public void render(MarkwonVisitor visitor, BlockQuote node)
                    {
                        visitor.blockStart(node);
                        final int length = visitor.length();
                        // Nested paragraphs run their own blockStart and blockEnd after length is
                        // read and before the spans are set, so the quote span also covers their
                        // spacing.
                        visitor.visitChildren(node);
                        visitor.setSpansForNodeOptional(node, length);
                        visitor.blockEnd(node);
                    }
                });
    }

    private static void registerBulletList(MarkwonVisitor.Builder builder) {
        builder.on(BulletList.class,
                new SimpleBlockNodeVisitor());
    }

    private static void registerInlineCode(MarkwonVisitor.Builder builder)
    {
        builder.on(Code.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Code) node);
                    }
                    public void render(MarkwonVisitor visitor, Code node)
                    {
                        // The code is wrapped in one non-breaking space on each side, and the
                        // range passed to setSpansForNodeOptional includes both, so the code "x" covers three
                        // characters.
                        final char nbsp = '\u00a0';
                        final int length = visitor.length();
                        visitor.builder()
                                .append(nbsp)
                                .append(node.getLiteral())
                                .append(nbsp);
                        visitor.setSpansForNodeOptional(node, length);
                    }
                });
    }

    /**
     * Returns a new plugin with no text listeners and linksEnabled false.
     */
    public static MarkdownPlugin create()
    {
        return new MarkdownPlugin();
    }

    private static void registerEmphasis(MarkwonVisitor.Builder builder)
    {
        builder.on(Emphasis.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Emphasis) node);
                    }
                    public void render(MarkwonVisitor visitor, Emphasis node)
                    {
                        // Same pattern as StrongEmphasis. Because each node records its own start,
                        // nested emphasis and strong spans overlap rather than replace each other.
                        final int length = visitor.length();
                        visitor.visitChildren(node);
                        visitor.setSpansForNodeOptional(node, length);
                    }
                });
    }

    private static void registerFencedCodeBlock(MarkwonVisitor.Builder builder)
    {
        builder.on(FencedCodeBlock.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (FencedCodeBlock) node);
                    }
                    public void render(MarkwonVisitor visitor, FencedCodeBlock fencedCodeBlock)
                    {
                        // getInfo is the text after the opening fence, for example "java" for a
                        // block opened with ```java. It is passed to highlight together with the
                        // literal.
                        String info = fencedCodeBlock.getInfo();
                        String code  =  fencedCodeBlock.getLiteral();
                        renderCodeBlock(visitor, info, code, fencedCodeBlock);
                    }
                });
    }

    private static void registerHardLine(MarkwonVisitor.Builder builder) {
        builder.on(HardLineBreak.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (HardLineBreak) node);
                    }

                    public void render(MarkwonVisitor visitor, HardLineBreak hardLine)
                    {
                        // A hard break only ensures a newline and, unlike a soft break, appends no
                        // space.
                        visitor.ensureNewLine();
                    }
                });
    }

    private static void registerHeading(MarkwonVisitor.Builder builder)
    {
        builder.on(Heading.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Heading) node);
                    }
                    public void render(MarkwonVisitor visitor, Heading node)
                    {
                        // For "# Title" the span covers only "Title", since length is read after
                        // blockStart has written its output.
                        visitor.blockStart(node);
                        final int length = visitor.length();
                        visitor.visitChildren(node);
                        // getLevel() is stored under HEADING_LEVEL before setSpansForNodeOptional is called.
                        CoreProps.HEADING_LEVEL.set(visitor.renderProps(), node.getLevel());
                        visitor.setSpansForNodeOptional(node, length);
                        visitor.blockEnd(node);
                    }
                });
    }

    private static void registerImage(MarkwonVisitor.Builder builder)
    {
        builder.on(Image.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (Image) node);
                    }
                    public void render(MarkwonVisitor visitor, Image image)
                    {
                        // With no span factory for Image, the children are still rendered but no
                        // span is added.
                        final SpanFactory spanFactory = visitor.configuration().spansFactory().get(Image.class);
                        // Without a factory the method returns before any placeholder or image
                        // props are written, so the image contributes only its children's text,
                        // which may be empty.
                        if (spanFactory == null) {
                            visitor.visitChildren(image);
                            return;
                        }
                        // length is read only after the factory check, and visitChildren below
                        // renders the image's alt-text nodes.
                        final int length = visitor.length();
                        visitor.visitChildren(image);
                        final MarkwonConfiguration configuration = visitor.configuration();
                        // if we don't have children, inject a replacement char
                        if (length == visitor.length()) {
                            visitor.builder().append('\uFFFC');
                        }
                        final RenderProps renderProps = visitor.renderProps();
                        // True when the image's parent is a Link node.
                        final boolean replacementTextIsLink = image.getParent() instanceof Link;
                        // The destination passes through configuration.imageDestinationProcessor() before it is stored.
                        final String dest = configuration.imageDestinationProcessor().process(image.getDestination());
                        ImageProps.DESTINATION.set(renderProps, dest);
                        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(renderProps, replacementTextIsLink);
                        // IMAGE_SIZE is set to null for every image, so no value set earlier reaches
                        // spanFactory.getSpans.
                        ImageProps.IMAGE_SIZE.set(renderProps, null);
                        final Object span = spanFactory.getSpans(configuration, renderProps);
                        // The span starts at length, so it also covers the placeholder character
                        // when the image had no children.
                        visitor.setSpans(length, span);
                    }
                });
    }

    private static void registerIndentedCodeBlock(MarkwonVisitor.Builder builder)
    {
        builder.on(IndentedCodeBlock.class,
                new MarkwonVisitor.NodeVisitor<Node>() {
                    @Override
                    public void visit(MarkwonVisitor visitor, Node node) {
                        render(visitor, (IndentedCodeBlock) node);
                    }
                    public void render(MarkwonVisitor visitor, IndentedCodeBlock indentedCodeBlock)
                    {
                        final String code = indentedCodeBlock.getLiteral();
                        // Indented blocks have no info string. renderCodeBlock passes this null
                        // both to highlight and to CODE_BLOCK_INFO.
                        final String info = null;
                        renderCodeBlock(visitor, info, code, indentedCodeBlock);
                    }
                });
    }
    /**
     * Registers seventeen node classes with one visitor each. Node types not listed here get no
     * renderer from this plugin.
     */
    @Override
    public void configureVisitor(MarkwonVisitor.Builder builder)
    {
        registerText(builder);
        registerStrongEmphasis(builder);
        registerEmphasis(builder);
        registerBlockQuote(builder);
        registerInlineCode(builder);
        registerFencedCodeBlock(builder);
        registerIndentedCodeBlock(builder);
        registerImage(builder);
        registerBulletList(builder);
        registerOrderedList(builder);
        registerListItem(builder);
        registerThematicBreak(builder);
        registerHeading(builder);
        registerSoftBreak(builder);
        registerHardLine(builder);
        registerParagraph(builder);
        registerLink(builder);
    }




    @Override
    public void afterSetText(TextView textView)
    {
      // LinkMovementMethod is installed only when links are not enabled and the TextView has no
      // movement method yet. An existing movement method is left in place, and with linksEnabled
      // true the view is not touched at all.
      if(!linksEnabled) {
          if(textView.getMovementMethod() == null) {
              textView.setMovementMethod(LinkMovementMethod.getInstance());
          }
      }
    }


    /**
     * FencedCodeBlock and IndentedCodeBlock share one CodeBlockSpanFactory instance. Image is not registered here.
     */
    @Override
    public void configureSpansFactory(MarkwonSpansFactory.Builder builder)
    {
        CodeBlockSpanFactory codeBlockSpanFactory  = new CodeBlockSpanFactory();
        // Each setFactory call maps one node class. Besides Image, Paragraph, Text, the two line
        // breaks and the two list classes get no factory here.
        builder.setFactory(StrongEmphasis.class, new StrongEmphasisSpanFactory())
               .setFactory(Emphasis.class, new EmphasisSpanFactory())
               .setFactory(BlockQuote.class, new BlockQuoteSpanFactory())
               .setFactory(Code.class, new CodeSpanFactory())
               .setFactory(FencedCodeBlock.class, codeBlockSpanFactory)
               .setFactory(IndentedCodeBlock.class, codeBlockSpanFactory)
               .setFactory(ListItem.class, new ListItemSpanFactory())
               .setFactory(Heading.class, new HeadingSpanFactory())
               .setFactory(Link.class, new LinkSpanFactory())
               .setFactory(ThematicBreak.class, new ThematicBreakSpanFactory())
        ;
    }

    /**
     * OrderedListItemSpan.measure runs for every result, and TextViewSpan.applyTo runs only when the text is also Spannable.
     */
    @Override
    public void beforeSetText(TextView textView, Spanned spanned)
    {
        OrderedListItemSpan.measure(textView, spanned);
        if(spanned instanceof Spannable) {
            TextViewSpan.applyTo((Spannable) spanned, textView);
        }
    }



    /**
     * Appended without a duplicate check, so a listener added twice runs twice per Text node.
     * Returns this for chaining.
     */
    public MarkdownPlugin addTextListener(TextAddedListener l)
    {
        pendingListeners.add(l);
        return this;
    }

    /**
     * Read by afterSetText when a TextView is set up. Returns this for chaining.
     */
    public MarkdownPlugin setLinksEnabled(boolean linksEnabled)
    {
        this.linksEnabled = linksEnabled;
        return this;
    }
}
