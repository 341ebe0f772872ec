package richtext;

import aa.e_2;
import aa.f_2;

import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wc.h_2;
import wc.i_2;
import wc.j_2;
import wc.k_2;
import wc.n_2;
import wc.o_2;
import wc.r_2;
import wc.s_2;
import wc.t_2;
import wc.u_2;
import wc.v_2;
import wc.w_2;
import wc.x_2;
import wc.y_2;
import wc.z_2;

import y9.g_2;
import y9.l_2;

/**
 * Maps each node class to a renderer (a) and a span factory (h). It also sets up the TextView's
 * movement method (g) and post-processes the rendered text (i).
 */
public class MarkdownPlugin extends y9.a_2 {

    /**
     * Called once per text node, after its literal has been appended. start is the literal's
     * offset in the output.
     */
    public interface TextAddedListener {
        void onTextAdded(l_2 visitor, String added, int start);
    }

    /**
     * Listeners are only ever added, never removed, and are called in the order they were added.
     */
    private final List<TextAddedListener> pendingListeners = new ArrayList<TextAddedListener>(0);
    private boolean linksEnabled;

    protected MarkdownPlugin() {

    }

    /**
     * True only when the paragraph has a grandparent that is an r_2 whose n() is true. A missing
     * parent or grandparent gives false.
     */
    private static boolean isLooseListItem(v_2 paragraph)
    {
        t_2 gpar;
        t_2 par  = paragraph.f();
        if(par != null) {
            gpar = par.f();
            if(gpar instanceof   r_2) {
                return ((r_2)gpar).n();
            }
        }
        return false;
    }
    
    private static void registerCodeBlock(l_2.b_2 builder)
    {
        builder.b(wc.p_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (wc.p_2) node);
                    }
                    public void render(l_2 visitor, wc.p_2 node) {
                        // The start offset is taken before c visits the children, so k receives
                        // the point where this node's output begins. The same pattern recurs in
                        // the renderers below.
                        final int len = visitor.length();
                        visitor.c(node);
                        String ca =  node.m();
                        // Set after the children are visited and before k is called for this node.
                        z9.b_2.e.e(visitor.A(), ca);
                        visitor.k(node, len);
                    }
                });
    }

    private static void registerListItem(l_2.b_2 builder)
    {
        builder.b(s_2.class,
                new l_2.c_2()
                {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (s_2) node);
                    }
                    public void render(l_2 visitor, s_2 item) {
                        final int length = visitor.length();
                        visitor.c(item);
                        final wc.a_2 block = item.f();
                        if(block instanceof  u_2 ){
                            u_2 orderedTag = (u_2)block;
                            // The number is read first and q is advanced afterwards on the shared
                            // parent, so siblings number consecutively: a list starting at 3 gives
                            // 3, 4, 5.
                            final int n = orderedTag.q();
                            z9.b_2.a.e(visitor.A(), z9.b_2.a_2.ORDERED);
                            z9.b_2.c.e(visitor.A(), n);
                            orderedTag.s(1+orderedTag.q());
                        }
                        else {
                            z9.b_2.a.e(visitor.A(), z9.b_2.a_2.BULLET);
                            // Depth counts s_2 ancestors, excluding the item itself.
                            z9.b_2.b.e(visitor.A(),  countListDepth(item));
                        }
                        visitor.k(item, length);
                        if(visitor.m(item)) {
                            visitor.i();
                        }
                    }
                });
    }

   /**
    * Counts s_2 nodes strictly above node. A top-level item gives 0, and an item inside one other
    * item gives 1.
    */
   private static int countListDepth(t_2 node)
   {
        t_2 n = node.f();
        int count = 0;
        while(n != null) {
            if(n instanceof s_2) {
                count++;
            }
            n = n.f();
        }
        return count;
    }

    private static void registerListBlock(l_2.b_2 builder) {
        builder.b(u_2.class,
                new z9.d_2());
    }

    private static void registerParagraph(l_2.b_2 builder) {
        builder.b(v_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (v_2) node);
                    }
                    public void render(l_2 visitor, v_2 paragraph) {
                        // u and C are called only for paragraphs that are not loose. The loose
                        // flag is stored under z9.b_2.f in both cases.
                        boolean isLoose = isLooseListItem(paragraph);
                        if (!isLoose) {
                            visitor.u(paragraph);
                        }
                        text:
                        {
                            final int len = visitor.length();
                            visitor.c(paragraph);
                            z9.b_2.f.e(visitor.A(), isLoose);
                            visitor.k(paragraph, len);
                        }
                        if(!isLoose) {
                            visitor.C(paragraph);
                        }
                    }
                });
    }



    private static void registerSoftBreak(l_2.b_2 builder) {
        builder.b(w_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (w_2) node);
                    }
                    public void render(l_2 visitor, w_2 softLineBreak) {
                        // A soft break becomes a single space, so wrapped source lines join into
                        // one line.
                        visitor.y().append(' ');
                    }
                });
    }

    private static void registerHardBreak(l_2.b_2 builder) {
        builder.b(x_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (x_2) node);
                    }
                    public void render(l_2 visitor, x_2 hardBreak) {
                        final int length = visitor.length();
                        visitor.c(hardBreak);
                        visitor.k(hardBreak, length);
                    }
                });
    }


    private void registerText(l_2.b_2 builder)
    {
        builder.b(y_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (y_2) node);
                    }

                    public void render(l_2 visitor, y_2 text)
                    {
                        String literal = text.m();
                        // The offset is computed after d appends the literal. Example: an output
                        // length of 15 after appending "hello" gives start 15 - 5 = 10.
                        visitor.y().d(literal);
                        if(!pendingListeners .isEmpty()) {
                            int start = visitor.length() - literal.length();
                            // Adding a listener from inside onTextAdded changes this list during
                            // iteration and throws ConcurrentModificationException.
                            final List<TextAddedListener> listeners = pendingListeners;
                            for(TextAddedListener listener : listeners) {
                                listener.onTextAdded(visitor, literal, start);
                            }
                        }
                    }
                });
    }

    private static void registerThematicBreak(l_2.b_2 builder) {
        builder.b(z_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (z_2) node);
                    }

                    public void render(l_2 visitor, z_2 node)
                    {
                        // Output is a single non-breaking space, so the range passed to k is one
                        // character long.
                        char hr = '\u00a0';
                        visitor.u(node);
                        int len = visitor.length();
                        visitor.y().append(hr);
                        visitor.k(node, len);
                        visitor.C(node);
                    }
                });

    }


    /**
     * Emits a non-breaking space, a newline and the text from visitor.F().f().a(dest, titile),
     * calls i(), then emits another non-breaking space. The whole range, starting at the first
     * non-breaking space, gets z9.b_2.g set to dest.
     */
    static void renderImage(
            final l_2 visitor,
            String dest,
            String titile ,
            final t_2 node
    )
    {
        final char nbsp = '\u00a0';
        visitor.u(node);
        final int length = visitor.length();
        visitor.y()
                        .append(nbsp)
                        .append('\n')
                        .append(visitor.F()
                                     .f()
                                     .a(dest, titile));
        visitor.i();
        visitor.y().append(nbsp);

        z9.b_2.g.e(visitor.A(), dest );
        visitor.k(node, length);
        visitor.C(node);
    }


    private static void registerBlockQuote(l_2.b_2 builder) {
        builder.b(wc.b_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (wc.b_2) node);
                    }
                    public void render(l_2 visitor, wc.b_2 node)
                    {
                        visitor.u(node);
                        final int length = visitor.length();
                        visitor.c(node);
                        visitor.k(node, length);
                        visitor.C(node);
                    }
                });
    }

    private static void registerDocument(l_2.b_2 builder) {
        builder.b(wc.c_2.class,
                new z9.d_2());
    }

    private static void registerInlineCode(l_2.b_2 builder)
    {
        builder.b(wc.d_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (wc.d_2) node);
                    }
                    public void render(l_2 visitor, wc.d_2 node)
                    {
                        // The code is wrapped in one non-breaking space on each side, and the
                        // range passed to k includes both, so the code "x" covers three
                        // characters.
                        final char hr = '\u00a0';
                        final int length = visitor.length();
                        visitor.y()
                                .append(hr)
                                .d(node.m())
                                .append(hr);
                        visitor.k(node, length);
                    }
                });
    }

    public static MarkdownPlugin create()
    {
        return new MarkdownPlugin();
    }

    private static void registerEmphasis(l_2.b_2 builder)
    {
        builder.b(h_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (h_2) node);
                    }
                    public void render(l_2 visitor, h_2 node)
                    {
                        final int length = visitor.length();
                        visitor.c(node);
                        visitor.k(node, length);
                    }
                });
    }

    private static void registerImage(l_2.b_2 builder)
    {
        builder.b(i_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (i_2) node);
                    }
                    public void render(l_2 visitor, i_2 image)
                    {
                        String dest = image.q();
                        String titile  =  image.r();
                        renderImage(visitor, dest, titile, image);
                    }
                });
    }

    private static void registerHardLine(l_2.b_2 builder) {
        builder.b(j_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (j_2) node);
                    }

                    public void render(l_2 visitor, j_2 hardLine)
                    {
                        visitor.i();
                    }
                });
    }

    private static void registerHeading(l_2.b_2 builder)
    {
        builder.b(k_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (k_2) node);
                    }
                    public void render(l_2 visitor, k_2 node)
                    {
                        visitor.u(node);
                        final int length = visitor.length();
                        visitor.c(node);
                        // n() is stored under z9.b_2.d before k is called.
                        z9.b_2.d.e(visitor.A(), node.n());
                        visitor.k(node, length);
                        visitor.C(node);
                    }
                });
    }

    private static void registerLink(l_2.b_2 builder)
    {
        builder.b(n_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (n_2) node);
                    }
                    public void render(l_2 visitor, n_2 link)
                    {
                        // With no span factory for n_2, the children are still rendered but no
                        // span is added.
                        final y9.u_2 linkRenderer = visitor.F().e().a(n_2.class);
                        if (linkRenderer == null) {
                            visitor.c(link);
                            return;
                        }
                        final int length = visitor.length();
                        visitor.c(link);
                        final g_2 props = visitor.F();
                        // if we don't have children, inject a replacement char
                        if (length == visitor.length()) {
                            visitor.y().append('\uFFFC');
                        }
                        final y9.r_2 configuration = visitor.A();
                        // True when the link's parent is a p_2 node.
                        final boolean onClick = link.f() instanceof wc.p_2;
                        // The destination passes through props.b().b before it is stored.
                        final String dest = props.b().b(link.m());
                        la.g_2.a.e(configuration, dest);
                        la.g_2.b.e(configuration, onClick);
                        // c is set to null for every link, so no value set earlier reaches
                        // linkRenderer.a.
                        la.g_2.c.e(configuration, null);
                        final Object span = linkRenderer.a(props, configuration);
                        // The span starts at length, so it also covers the placeholder character
                        // when the link had no children.
                        visitor.h(length, span);
                    }
                });
    }

    private static void registerAutolink(l_2.b_2 builder)
    {
        builder.b(o_2.class,
                new l_2.c_2() {
                    @Override
                    public void a(l_2 visitor, t_2 node) {
                        render(visitor, (o_2) node);
                    }
                    public void render(l_2 visitor, o_2 autolink)
                    {
                        final String dest = autolink.n();
                        final String titile = null;
                        renderImage(visitor, titile, dest, autolink);
                    }
                });
    }
    /**
     * Each node class is registered exactly once here.
     */
    @Override
    public void a(l_2.b_2 builder)
    {
        registerText(builder);
        registerHardBreak(builder);
        registerEmphasis(builder);
        registerBlockQuote(builder);
        registerInlineCode(builder);
        registerImage(builder);
        registerAutolink(builder);
        registerLink(builder);
        registerDocument(builder);
        registerListBlock(builder);
        registerListItem(builder);
        registerThematicBreak(builder);
        registerHeading(builder);
        registerSoftBreak(builder);
        registerHardLine(builder);
        registerParagraph(builder);
        registerCodeBlock(builder);
    }




    /**
     * Installs LinkMovementMethod only when linksEnabled is false and no movement method is
     * already set, so an existing one is kept.
     */
    @Override
    public void g(TextView textView)
    {
      if(!linksEnabled) {
          if(textView.getMovementMethod() == null) {
              textView.setMovementMethod(LinkMovementMethod.getInstance());
          }
      }
    }


    /**
     * i_2 and o_2 share one aa.b_2 instance. n_2 is not registered here.
     */
    @Override
    public void h(y9.j_2.a_2 builder)
    {
        aa.b_2 imageResolver  = new aa.b_2();
        builder.b(x_2.class, new aa.h_2())
               .b(h_2.class, new aa.d_2())
               .b(wc.b_2.class, new aa.a_2())
               .b(wc.d_2.class, new aa.c_2())
               .b(i_2.class, imageResolver)
               .b(o_2.class, imageResolver)
               .b(s_2.class, new aa.g_2())
               .b(k_2.class, new e_2())
               .b(wc.p_2.class, new f_2())
               .b(z_2.class, new aa.i_2())
        ;
    }

    /**
     * ba.h_2.a runs for every result, and ba.k_2.a runs only when the text is also Spannable.
     */
    @Override
    public void i(TextView textView, Spanned spanned)
    {
        ba.h_2.a(textView, spanned);
        if(spanned instanceof Spannable) {
            ba.k_2.a((Spannable) spanned, textView);
        }
    }



    /**
     * The listener applies to every later render by this instance. Returns this for chaining.
     */
    public MarkdownPlugin addTextListener(TextAddedListener l)
    {
        pendingListeners.add(l);
        return this;
    }

    /**
     * Read by g when a TextView is set up. Returns this for chaining.
     */
    public MarkdownPlugin setLinksEnabled(boolean linksEnabled)
    {
        this.linksEnabled = linksEnabled;
        return this;
    }
}
