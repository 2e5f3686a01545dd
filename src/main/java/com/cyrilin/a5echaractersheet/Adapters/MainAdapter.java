/*
 * Lists saved characters in a RecyclerView, showing each one's name and details from the supplied
 * Char list. Tapping a row opens SheetActivity for that character. The delete icon runs two
 * confirmation dialogs, then removes the entry from both the stored JSON array and the in-memory
 * list. The list's order must match the stored array's, because deletion removes the same index
 * from both and then shifts each later character's stored index down by one.
 */
package com.cyrilin.a5echaractersheet.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.MainActivity;
import com.cyrilin.a5echaractersheet.Models.Char;
import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.SheetActivity;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> {

    /**
     * This is the caller's own list, not a copy, so deletions made here are seen by the caller
     * too.
     */
    private List<Char> charList;
    private Context context;
    /**
     * Reads and writes the stored character array during deletion.
     */
    Fun fun = new Fun();

    public MainAdapter(Context context, List<Char> charList) {
        this.context = context;
        this.charList = charList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.char_row, viewGroup, false);
        return new MainAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        viewHolder.name.setText(charList.get(i).getName());
        viewHolder.stats.setText(charList.get(i).getDetails());
        viewHolder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Are you sure you want to delete " + charList.get(i).getName() + "?");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder sureBuilder = new AlertDialog.Builder(context);
                        sureBuilder.setTitle("Are you absolutely sure?");
                        sureBuilder.setMessage("This character will be lost forever.");
                        sureBuilder.setNegativeButton("Cancel", null);
                        sureBuilder.setPositiveButton("I am sure.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The stored array is parsed fresh, element i is removed and
                                    // the whole array is written back. If parsing throws, the
                                    // trace is printed and nothing is written, but the in-memory
                                    // list below is still changed.
                                    JSONArray jsonArray = new JSONArray(fun.readCharFile(context));
                                    jsonArray.remove(i);
                                    fun.writeCharFile(jsonArray.toString(), context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                charList.remove(i);
                                // Following characters move up one slot in the stored array
                                for (int a = i; a < charList.size(); a++) {
                                    // Example: deleting index 1 of four characters with stored
                                    // indices 0, 1, 2 and 3 leaves three, and the last two go from
                                    // 2 and 3 to 1 and 2.
                                    charList.get(a).setJson(charList.get(a).getJson() - 1);
                                }
                                // Rebinds every row, so each delete listener captures its row's
                                // new position rather than the one it had before the removal.
                                notifyDataSetChanged();
                            }
                        });
                        sureBuilder.create().show();
                    }
                });
                alert.setNegativeButton("No", null);
                alert.create().show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return charList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name, stats;
        private ImageView del;

        /**
         * Looks up the row's views once and makes the whole row clickable; the delete icon gets
         * its own listener at bind time.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameID);
            stats = itemView.findViewById(R.id.statsID);
            del = itemView.findViewById(R.id.delBtn);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Bumps MainActivity's shared seen counter, then opens SheetActivity with the tapped
            // row's name and stored-array index as the extras name and jPos. The position is read
            // at click time through getAdapterPosition.
            MainActivity.seen++;
            Intent i = new Intent(context, SheetActivity.class);
            i.putExtra("name", charList.get(getAdapterPosition()).getName());
            i.putExtra("jPos", charList.get(getAdapterPosition()).getJson());
            context.startActivity(i);
        }
    }
}
