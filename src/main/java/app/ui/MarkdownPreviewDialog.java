/*
 * Shows a markdown string rendered as formatted text in a dialog with a Close button. newInstance
 * puts the text in the "MARKDOWN" argument; onCreateDialog reads it back and substitutes a fixed
 * message when it is null or empty. It passes the text through LinkHelper.preprocess and renders
 * it into the body TextView with a Markwon instance assembled from table, HTML, list,
 * strikethrough, quote, code, linkify, image and theme plugins. Links are drawn with ClickSelfSpan
 * instead of the default link span.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;

import org.commonmark.node.Link;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;
import util.LinkHelper;

public class MarkdownPreviewDialog extends DialogFragment {

	/**
	 * Filled from the arguments each time onCreateDialog runs.
	 */
	private String markdown;

	private View contentView;

	private TextView markdownBody;
	private FrameLayout markdownContainer;

	/*
	 * @param markdown - the markdown to display in this dialog
	 */
	public static MarkdownPreviewDialog newInstance(String markdown) {
		// Storing the text in the arguments Bundle lets a re-created fragment render the same
		// markdown.
		MarkdownPreviewDialog f = new MarkdownPreviewDialog();
		Bundle args = new Bundle();
		args.putString("MARKDOWN", markdown);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		//get the markdown body
		if(getArguments() != null && getArguments().containsKey("MARKDOWN")){
			markdown = getArguments().getString("MARKDOWN");
		}

		// Only null or zero-length text is replaced; a string of two spaces has length 2 and is
		// rendered as is.
		if(markdown == null || markdown.length() == 0){
			markdown = "No preview available";
		}

		//the root view
		contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_preview_markdown, null);

		markdownContainer = contentView.findViewById(R.id.markdown_container);
		markdownBody = contentView.findViewById(R.id.markdown_body);

		// The HTML plugin gets ListPlugin registered as an extra handler before it is added to the
		// builder below.
		HtmlPlugin imageLoaderChain = HtmlPlugin.create();
		imageLoaderChain.addHandler(new ListPlugin());

		// The renderer is built again on every onCreateDialog. It applies the text to markdownBody
		// after it passes through LinkHelper.preprocess.
		Markwon.builder(getActivity())
				.usePlugin(TablePlugin.create(getActivity()))
				.usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
				.usePlugin(SoftBreakAddsNewLinePlugin.create())
				.usePlugin(imageLoaderChain)
				.usePlugin(new StrikethroughPlugin())
				.usePlugin(new BlockquotePlugin())
				.usePlugin(new EmphasisPlugin())
				.usePlugin(new CodePlugin())
				.usePlugin(new MarkdownQuotePlugin())
				.usePlugin(new MarkdownCodePlugin())
				.usePlugin(LinkifyPlugin.create(1))
				.usePlugin(new ImagePlugin(getActivity()))
				.usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(getActivity()))))
				.usePlugin(new AbstractMarkwonPlugin() {
					// Block quotes and links share the same accent color.
					@Override
					public void configureTheme(MarkwonTheme.Builder builder) {
						builder.blockQuoteColor(getResources().getColor(R.color.color_accent_light))
								.linkColor(getResources().getColor(R.color.color_accent_light));
					}

					@Override
					public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
						// Replaces the span produced for every Link node: the destination read
						// from CoreProps.LINK_DESTINATION becomes a ClickSelfSpan using the
						// configured theme and link resolver.
						builder.setFactory(Link.class,
								(configuration, props) -> new ClickSelfSpan(configuration.theme(), (String) CoreProps.LINK_DESTINATION.get(props), configuration.linkResolver()));
					}
				})
				.build()
				.setMarkdown(markdownBody, LinkHelper.preprocess(markdown));

		// Shown only after setMarkdown has filled the body.
		markdownContainer.setVisibility(View.VISIBLE);

		//initialize the dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setView(contentView);
		dialogBuilder.setTitle(getString(R.string.preview));

		// The empty listener is enough, because an AlertDialog button dismisses the dialog after
		// its click handler returns.
		return dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.create();
	}
}
