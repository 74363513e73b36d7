/*
 * Shows a list of folder names in a RecyclerView, one row per string, and reports the tapped row's
 * index to a DirectoryItemListener so the owner can map it back to its own data. The list is held
 * by reference: setDirectories swaps it and redraws every row. The create and bind overrides
 * forward to the public createHolder and bindHolder helpers.
 */
package vk.photo.downloader.util.DirectoryChooser;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import vk.photo.downloader.R;
import vk.photo.downloader.listener.DirectoryItemListener;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder> {

    /**
     * Held by reference, not copied, so the owner's changes show up only after setDirectories or
     * another notify call.
     */
    private List<String> directories;
    private DirectoryItemListener listener;

    public DirectoryAdapter(List<String> directories, DirectoryItemListener listener) {
        this.directories = directories;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return directories.size();
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
     */
    public DirectoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        return new DirectoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void setDirectories(List<String> directories) {
        this.directories = directories;
        notifyDataSetChanged();
    }

    @Override
    public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Position is final so the click listener can capture it; the listener receives that index,
     * not the folder name.
     */
    public void bindHolder(DirectoryViewHolder holder, final int position) {
        String name = directories.get(position);
        holder.nameView.setText(name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
    }

    /**
     * Keeps the name TextView so each bind skips a findViewById lookup.
     */
    class DirectoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;

        public DirectoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_directory_name);
        }

    }
}
