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

import app.markdown.LinkHelper;
import wc.p_2;

/**
 * Renders the markdown passed in the "MARKDOWN" argument for preview.
 */
public class MarkdownPreviewDialog extends DialogFragment {

	private String markdown;

	private View contentView;

	private TextView markdownBody;
	private FrameLayout markdownContainer;

	/*
	 * @param markdown - the markdown to display in this dialog
	 */
	public static MarkdownPreviewDialog newInstance(String markdown) {
		MarkdownPreviewDialog f = new MarkdownPreviewDialog();
		Bundle args = new Bundle();
		args.putString("MARKDOWN", markdown);
		f.z1(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		//get the markdown body
		if(q() != null && q().containsKey("MARKDOWN")){
			markdown = q().getString("MARKDOWN");
		}

		// A missing or empty argument is replaced with a placeholder, so the body is never blank.
		if(markdown == null || markdown.length() == 0){
			markdown = "No preview available";
		}

		//the root view
		contentView = LayoutInflater.from(l()).inflate(R.layout.fragment_preview_markdown, null);

		markdownContainer = contentView.findViewById(R.id.markdown_container);
		markdownBody = contentView.findViewById(R.id.markdown_body);

		ea.e_2 imageLoaderChain = ea.e_2.n();
		imageLoaderChain.m(new i9.c_2());

		// The renderer is built again on every onCreateDialog. It applies the text to markdownBody
		// after it passes through LinkHelper.prepareMarkdown.
		y9.e_2.a(l())
				.b(da.c_2.l(l()))
				.b(pa.a_2.l(da.b_2.a()))
				.b(y9.t_2.l())
				.b(imageLoaderChain)
				.b(new ca.a_2())
				.b(new i9.a_2())
				.b(new h9.a_2())
				.b(new g9.b_2())
				.b(new f9.a_2())
				.b(new g9.a_2())
				.b(oa.a_2.n(1))
				.b(new e9.b_2(l()))
				.b(na.a_2.l(new e9.a_2(com.bumptech.glide.Glide.u(l()))))
				.b(new y9.a_2() {
					@Override
					public void f(z9.c_2.a_2 builder) {
						// Both builder colours use color_accent_light.
						builder.y(O().getColor(R.color.color_accent_light))
								.E(O().getColor(R.color.color_accent_light));
					}

					@Override
					public void h(y9.j_2.a_2 builder) {
						builder.b(p_2.class,
								(configuration, props) -> new ClickSelfSpan(configuration.g(), (String) z9.b_2.e.d(props), configuration.d()));
					}
				})
				.a()
				.b(markdownBody, LinkHelper.prepareMarkdown(markdown));

		// The container is made visible only after the text has been set.
		markdownContainer.setVisibility(View.VISIBLE);

		//initialize the dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(l());

		dialogBuilder.setView(contentView);
		dialogBuilder.setTitle(U(R.string.preview));

		// The listener is empty because an AlertDialog button already dismisses the dialog when
		// clicked.
		return dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.create();
	}
}
