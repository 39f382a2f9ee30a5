package com.akamai.amp.uimobile.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.utils.LogManager;

import java.util.List;

/**
 * Lists the player's quality levels under an automatic entry. Indexes are those of
 * VideoPlayerView.getQualityLevels(); -1 is automatic. The list is built in code, as the
 * resources hold no layout for it.
 */
public class QualityPickerDialog extends Dialog
{
	private static final String	LOG_TAG		= "QualityPickerDialog";
	private static final int	AUTOMATIC	= -1;

	private VideoPlayerView			videoPlayerView	= null;
	private ArrayAdapter<String>	adapter;
	private ListView				listView;

	public QualityPickerDialog(Context context)
	{
		super(context);
		setTitle("Quality");

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice);
		adapter.add("Auto");
		listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row 0 is the automatic entry; row n is quality level n-1.
				int index = position - 1;
				LogManager.log(LOG_TAG, "Quality level chosen: " + index);
				if (videoPlayerView != null)
				{
					videoPlayerView.setQualityLevel(index);
				}
				setCheckedItem(index);
				hide();
			}
		});
		setContentView(listView);
		setCheckedItem(AUTOMATIC);
	}

	public void setVideoPlayerView(VideoPlayerView videoPlayerView)
	{
		this.videoPlayerView = videoPlayerView;
	}

	/**
	 * Replaces the listed levels; the automatic entry stays first.
	 */
	public void setQualityLevels(List<QualityLevel> qualityLevels)
	{
		adapter.clear();
		adapter.add("Auto");
		if (qualityLevels != null)
		{
			for (QualityLevel level : qualityLevels)
			{
				adapter.add(level.toString());
			}
		}
	}

	/**
	 * Marks the level at index (of getQualityLevels(); -1 automatic) as the chosen one.
	 */
	public void setCheckedItem(int index)
	{
		listView.setItemChecked(index + 1, true);
	}
}
