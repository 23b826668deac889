/*
 * Binds a grid of saved GIF slots to cells that each show the slot's thumbnail and a hidden play,
 * delete and share overlay. GalleryActivity supplies the list of slot numbers and receives each
 * button's action with the slot number bound to that cell. Its item-click listener reveals the
 * overlay, and getView hides it again whenever a row is rebound. The list object is the one
 * Utils.getVideoList refills in place, so refreshVideos only has to tell the grid to redraw.
 */
package Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.CalmeTra.jabjab_gif_keyboard.GalleryActivity;
import com.CalmeTra.jabjab_gif_keyboard.R;
import com.CalmeTra.jabjab_gif_keyboard.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	/**
	 * Holds slot numbers, not file names: grid position p shows slot m_videoIndexList.get(p). It
	 * is held by reference, so a refill by Utils.getVideoList shows up here without being passed
	 * in again.
	 */
	ArrayList<Integer> m_videoIndexList;
	
	private GalleryActivity mContext;
	public static boolean m_bIsOpen;
	


	public GalleryAdapter(GalleryActivity context, ArrayList<Integer> videoList)
	{
		m_videoIndexList = videoList;		
		mContext = context;
		
		m_bIsOpen = false;
	}

    public void refreshVideos()
    {
		notifyDataSetChanged();
    }
            
    @Override
    public int getCount() {
        return m_videoIndexList.size();
    }

    @Override
    public Object getItem(int position) {
    	return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	   	
        CellViewHolder viewHolder;
    	
        // Rows are recycled. A holder is built and stored as the tag only when a new row is
        // inflated, and later binds reuse that holder.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.cell_gallery, parent, false);            
            viewHolder = new CellViewHolder(mContext, convertView);
            convertView.setTag(viewHolder);            
        }
        
        viewHolder = (CellViewHolder)convertView.getTag();
        // The slot is rewritten on every bind. The button listeners read nIndex at click time, so
        // they act on the item now shown rather than the one the row was first created for.
        viewHolder.nIndex = m_videoIndexList.get(position);
        // A reused row starts with its overlay hidden.
        viewHolder.canvasOption.setVisibility(View.GONE);

        // Index 3 gives "/sdcard/video_to_gif/thumb3.jpg". A thumbnail is loaded only when that
        // file exists; otherwise a reused row's image is cleared.
        String strThumb = Utils.OUT_FOLDER_PATH + String.format("/thumb%d.jpg", m_videoIndexList.get(position));
		File file = new File(strThumb);
		if(file.exists())
			Picasso.with(mContext).load(file).fit().into(viewHolder.image);
		else
			Picasso.with(mContext).load((File) null).into(viewHolder.image);
    

        
        return convertView;
    }

       
	/**
	 * Caches a cell's views and the slot currently bound to it. The three buttons are wired once
	 * per inflated row.
	 */
	public static class CellViewHolder {
		
		public ImageView image;
		
		public LinearLayout canvasOption;
		public int nIndex;
		private GalleryActivity mContext;
	    
		public CellViewHolder(GalleryActivity context, View convertView)
		{
			mContext = context;
			image = (ImageView) convertView.findViewById(R.id.back_image);
			canvasOption = (LinearLayout) convertView.findViewById(R.id.canvas_option);
			Button btnPlay = (Button)canvasOption.findViewById(R.id.btn_open);
			btnPlay.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					mContext.playVideo(nIndex);					
				}
			});
			Button btnDelete = (Button)canvasOption.findViewById(R.id.btn_delete);
			btnDelete.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					mContext.removeVideo(nIndex);
				}
			});
			Button btnShare = (Button)canvasOption.findViewById(R.id.btn_share);
			btnShare.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					mContext.shareVideo(nIndex);
				}
			});
		}					
	}
}
