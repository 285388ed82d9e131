package com.weltenex.content.social;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.modules.recipes.RecipeActivity;
import com.weltenex.ui.MFTextView;

/**
 * Links to the content items (entities) attached to social posts.
 */
public class AttachmentsContent {

	/**
	 * A view naming the entity. For a post being written (isNewAttachment) it only names it; for a
	 * shown post a recipe opens on a tap. Null when the entity has no title.
	 */
	public static View getAttachmentLink(final Context context, WelteNexApplication app, LayoutInflater inflater,
			final EntityContent.Entity entity, boolean isNewAttachment, ViewGroup parent) {
		if (entity == null || entity.title == null)
			return null;

		MFTextView link = (MFTextView) inflater.inflate(R.layout.listitem_attachment_link, parent, false);
		link.setText(context.getString(isNewAttachment ? R.string.social_attachment_new_format : R.string.social_attachment_format, entity.title));

		if (!isNewAttachment && entity.entityCode == EntityContent.ENTITY_CODE_RECIPE) {
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, RecipeActivity.class);
					i.putExtra(RecipeActivity.EXTRA_RECIPE_ID, entity.id);
					context.startActivity(i);
				}
			});
		}
		return link;
	}
}
