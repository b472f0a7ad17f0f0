/*
 * Binds mission wall entries to list rows and loads each mission's icon without blocking the list.
 * setEntries copies the entries and refreshes the list. getView then fills a new or recycled row
 * through its RowViews holder and passes the icon work to bindIcon. bindIcon serves the image
 * cache first. On a miss it shows a placeholder and starts at most one decode per mission ID,
 * tracked in mDecoding. The decoded icon goes into the cache, so a later bind of the same mission
 * finds it there.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import norrolio.gameconsole.controllers.AbstractMissionWallController.MissionWallEntry;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * Rows of the mission wall: icon, title, description, XP and coins, and a mark on completed
 * missions. Icons are decoded in the background and kept in the image cache.
 */
public class MissionWallAdapter extends BaseAdapter {

    /**
     * Gives the bytes of an entry's icon.
     */
    public interface MissionIconProviderFactory {
        /**
         * Called once for each decode that bindIcon starts; the returned provider goes straight to
         * ImageCache.decodeAsync.
         */
        ImageCache.ImageDataProvider getIconProvider(MissionWallEntry entry);
    }

    /**
     * Namespace for icon entries in the shared image cache; keys inside it are mission IDs as
     * strings.
     */
    private static final String MISSION_ICON = "MissionWallIcon";

    private final Context mContext;
    private final ImageCache mImageCache;
    /**
     * While this is null, rows keep the placeholder icon and no decode starts.
     */
    private MissionIconProviderFactory mIconProviderFactory;
    private List<MissionWallEntry> mEntries = new ArrayList<MissionWallEntry>();
    /** Missions whose icon is being decoded */
    private final Set<Long> mDecoding = new HashSet<Long>();

    public MissionWallAdapter(Context context, ImageCache imageCache) {
        mContext = context;
        mImageCache = imageCache;
    }

    public void setIconProviderFactory(MissionIconProviderFactory factory) {
        mIconProviderFactory = factory;
    }

    public void setEntries(Collection<MissionWallEntry> entries) {
        // The collection is copied, so later changes to the caller's collection show only after
        // the next setEntries call.
        mEntries = new ArrayList<MissionWallEntry>(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public MissionWallEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The mission ID is the row ID, and hasStableIds returns true, so two entries for one
        // mission would share an ID.
        return mEntries.get(position).getMission().getID();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private static class RowViews {
        ImageView icon;
        TextView title;
        TextView description;
        TextView xp;
        TextView coins;
        View completed;
        /**
         * The entry last bound to this row; the decode callback reads it to tell whether the row
         * was rebound meanwhile.
         */
        MissionWallEntry entry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowViews views;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.mw_custom_row_view, parent, false);
            views = new RowViews();
            views.icon = (ImageView) row.findViewById(R.id.MissionWallImageView);
            views.title = (TextView) row.findViewById(R.id.MissionTitleTextView);
            views.description = (TextView) row.findViewById(R.id.MissionDescriptionTextView);
            views.xp = (TextView) row.findViewById(R.id.MissionWallXpValue);
            views.coins = (TextView) row.findViewById(R.id.MissionWallCoinValue);
            views.completed = row.findViewById(R.id.mw_completed_imageView);
            row.setTag(views);
        } else {
            views = (RowViews) row.getTag();
        }

        MissionWallEntry entry = getItem(position);
        Mission mission = entry.getMission();
        views.entry = entry;
        views.title.setText(mission.getTitle());
        // Completed missions show the after-description, and all others show the
        // before-description.
        views.description.setText(mission.isCompleted() ? mission.getAfterDesc() : mission.getBeforeDesc());
        views.xp.setText(NumberFormat.getInstance().format(mission.getXp()));
        views.coins.setText(NumberFormat.getInstance().format(mission.getCoins()));
        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not a
        // mission is completed.
        views.completed.setVisibility(mission.isCompleted() ? View.VISIBLE : View.INVISIBLE);
        bindIcon(views, entry);
        return row;
    }

    /**
     * A cached icon shows at once; otherwise the row shows the placeholder until the icon is
     * decoded, if the row still shows the same mission by then.
     */
    private void bindIcon(final RowViews views, final MissionWallEntry entry) {
        final String key = String.valueOf(entry.getMission().getID());
        Bitmap icon = mImageCache.get(MISSION_ICON, key);
        if (icon != null) {
            views.icon.setImageBitmap(icon);
            return;
        }
        views.icon.setImageResource(R.drawable.mw_sample_icon);
        if (mIconProviderFactory == null) {
            return;
        }
        final long missionId = entry.getMission().getID();
        // Set.add returns false when the ID is already present, so a second row showing the same
        // mission during the decode keeps the placeholder and starts no second decode.
        synchronized (mDecoding) {
            if (!mDecoding.add(missionId)) {
                return;
            }
        }
        mImageCache.decodeAsync(mIconProviderFactory.getIconProvider(entry), new ImageCache.DecodeCallback() {
            @Override
            public void handleResult(Bitmap result) {
                synchronized (mDecoding) {
                    // The ID is released on every result, null included, so a failed decode is
                    // tried again on the next bind that misses the cache.
                    mDecoding.remove(missionId);
                }
                if (result != null) {
                    mImageCache.put(MISSION_ICON, key, result);
                    // Example: a row binds mission 7 and starts its decode, then scrolls and is
                    // rebound to mission 12. The callback sees ID 12, not 7, so it leaves that row
                    // alone and refreshes the list. The row now showing mission 7, if any, then
                    // takes the icon from the cache.
                    if (views.entry != null && views.entry.getMission().getID() == missionId) {
                        views.icon.setImageBitmap(result);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
