package com.example.screenrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import perekam.video.android.R;

public class AlbumAdapter extends ArrayAdapter<String> {

	private ArrayList<String> listPath;
	private Context mContext;

	private Picasso mPicasso;
	private static final String VIDEO_SCHEME = "video://";
	private static final int THUMBNAIL_WIDTH = 250;
	private static final int THUMBNAIL_HEIGHT = 159;

	/**
	 * Multiplier for the thumbnail box size, read once per adapter.
	 */
	float fScale = 1;

	public AlbumAdapter(Context context, ArrayList<String> listPath) {
		super(context, R.layout.album_item, listPath);

		this.mContext = context;
		this.listPath = listPath;
		fScale = Utils.getScalePotrait(mContext);

		// RGB_565 uses 2 bytes per pixel instead of 4, halving thumbnail memory.
		mPicasso = new Picasso.Builder(context)
				.addRequestHandler(new RequestHandler() {

					@Override
					public boolean canHandleRequest(Request data) {
						// Only keys built with VIDEO_SCHEME reach this handler; other URIs fall
						// through to Picasso's own handlers.
						return data.uri.toString().startsWith(VIDEO_SCHEME);
					}

					@Override
					public Result load(Request request, int networkPolicy)
							throws IOException {
						// Stripping the prefix gives back the file path, which ThumbnailUtils
						// reads to build a small frame image.
						Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
								request.uri.toString().replace(VIDEO_SCHEME,
										""), MediaStore.Video.Thumbnails.MINI_KIND);
						return new Result(bitmap, Picasso.LoadedFrom.MEMORY);
					}
				}).defaultBitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Returns the text after the last dot: "clip.final.mp4" gives "mp4"; a name with no dot yields
	 * the whole name, since lastIndexOf returns -1.
	 */
	public static String getFileExt(String fileName) {
		return fileName.substring((fileName.lastIndexOf(".") + 1),
				fileName.length());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.album_item, null);

			holder = new ItemHolder();
			holder.filename = (TextView) view
					.findViewById(R.id.history_video_title);
			holder.thumbnail = (ImageView) view
					.findViewById(R.id.history_video_thumbnail);
			RelativeLayout layout_thumbnail = (RelativeLayout) view
					.findViewById(R.id.layout_thumbnail);
			// The box is sized only when a row is inflated; recycled rows keep it. With fScale 2
			// it becomes 500 by 318 pixels.
			layout_thumbnail.getLayoutParams().width = (int) (THUMBNAIL_WIDTH * fScale);
			layout_thumbnail.getLayoutParams().height = (int) (THUMBNAIL_HEIGHT * fScale);
			holder.more = (ImageView) view.findViewById(R.id.video_more);
			holder.length = (TextView) view.findViewById(R.id.video_length);
			holder.size = (TextView) view.findViewById(R.id.video_size);

			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}

		holder.filename.setText(new File(listPath.get(position)).getName());
		// fit() waits for the ImageView to be measured and scales to its size, and centerCrop
		// trims the overflow.
		mPicasso.load(VIDEO_SCHEME + listPath.get(position)).fit()
				.centerCrop().into(holder.thumbnail);

		// Listeners are set again on every bind, so a recycled row always acts on the position it
		// now shows.
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentOpen = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri
						.fromFile(new File(listPath.get(position)));
				intentOpen.setDataAndType(data, "video/mp4");
				mContext.startActivity(intentOpen);
			}
		});

		// Duration is read from the file on every bind. A file with no duration key, such as an
		// interrupted recording, shows 00:00.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(listPath.get(position));
		String time = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		long timeInmillisec = time == null ? 0 : Long.parseLong(time);

		holder.length.setText(Utils.toFormattedTime(timeInmillisec));

		// Bytes are turned into megabytes: 5,242,880 bytes gives "5.00 MB".
		holder.size.setText(String.format("%.2f MB",
				new File(listPath.get(position)).length() * 1f / 1024 / 1024));

		// A final copy is needed so the anonymous listener can reach the holder.
		final ItemHolder holder1 = holder;
		holder.more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(mContext, holder1.more);

				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popu_menu, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						// The database row, the file and the list entry are removed in that order;
						// the row is matched by path, so the list entry must still hold it.
						case R.id.delete: // Delete
							new AlertDialog.Builder(mContext)
									.setIcon(R.drawable.ic_delete_grey)
									.setTitle("Delete video")
									.setMessage(
											"Are you sure you want to delete this video?")
									.setPositiveButton("Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													DatabaseHelper mDatabaseHelper = new DatabaseHelper(
															mContext);
													mDatabaseHelper
															.delete(listPath
																	.get(position));
													new File(listPath
															.get(position))
															.delete();
													// Removing from listPath also shrinks the adapter,
													// which shares this list, and notifyDataSetChanged
													// redraws the rows.
													listPath.remove(position);
													notifyDataSetChanged();

													dialog.dismiss();
												}
											})
									.setNegativeButton("No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).show();
							break;
						// The edit field starts with the name minus its extension: "clip.mp4"
						// shows "clip".
						case R.id.rename: // Rename
							final EditText input = new EditText(mContext);
							input.setText(new File(listPath.get(position))
									.getName().substring(
											0,
											new File(listPath.get(position))
													.getName().lastIndexOf(
															".")));

							new AlertDialog.Builder(mContext)
									.setTitle("Rename")
									.setView(input)
									.setPositiveButton("Yes",
											new AlertDialog.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													File oldFile = new File(
															listPath
																	.get(position));
													Log.d("rec_debug",
															"current path: "
																	+ listPath
																			.get(position));
													Log.d("rec_debug",
															"old path: "
																	+ oldFile
																			.getAbsolutePath());
													Log.d("rec_debug",
															"old path: "
																	+ oldFile
																			.getParent());
													DatabaseHelper mDatabaseHelper = new DatabaseHelper(
															mContext);
													// The folder and extension are kept:
													// "/sdcard/rec/clip.mp4" with input "trip" becomes
													// "/sdcard/rec/trip.mp4".
													String new_file = oldFile
															.getParent()
															+ "/"
															+ input.getText()
																	.toString()
															+ "."
															+ getFileExt(oldFile
																	.getName());
													// Database and list change only when the file system renames
													// the file. The row is matched by the old path, so this must
													// run before listPath.set replaces that path.
													if (oldFile.renameTo(new File(
															new_file))) {
														mDatabaseHelper.update(
																listPath
																		.get(position),
																new_file);
														listPath.set(position,
																new_file);
														notifyDataSetChanged();
													}

													dialog.dismiss();
												}
											})
									.setNegativeButton(
											"Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).show();
							break;
						// Sends the file as a stream to any app that accepts video, through the
						// system chooser.
						case R.id.share: // Share
							Intent sharingIntent = new Intent(
									Intent.ACTION_SEND);
							sharingIntent.setType("video/*");
							sharingIntent
									.putExtra(
											android.content.Intent.EXTRA_STREAM,
											Uri.fromFile(new File(listPath
													.get(position))));
							mContext.startActivity(Intent.createChooser(
									sharingIntent, "Share Video"));
							break;
						}

						// Returning true marks every menu click as handled.
						return true;
					}
				});

				popup.show();
			}
		});

		return view;
	}

	/**
	 * Row views looked up once at inflation and stored in the view's tag, so rebinding avoids
	 * repeated findViewById calls.
	 */
	static class ItemHolder {
		TextView filename;
		ImageView thumbnail;
		ImageView more;
		TextView length;
		TextView size;
	}

}
