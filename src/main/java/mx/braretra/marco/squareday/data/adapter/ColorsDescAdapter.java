/*
 * Shows a list of moods as rows, each pairing a colored card with the mood's name, as a legend for
 * a RecyclerView. The RecyclerView gets the row count from getItemCount and creates holders
 * through onCreateViewHolder, which inflates the row layout and keeps its two views. It then calls
 * onBindViewHolder for each position to fill those views from the mood at that index.
 */
package mx.braretra.marco.squareday.data.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.braretra.marco.squareday.R;
import mx.braretra.marco.squareday.data.model.Mood;

public class ColorsDescAdapter extends RecyclerView.Adapter<ColorsDescAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the row count and the bound data reflect whatever this
     * list holds when the RecyclerView asks.
     */
    private final List<Mood> allMoods;
    private final Context context;


    public ColorsDescAdapter(Context context, List<Mood> moods) {
        this.context = context;
        allMoods = moods;
    }


    @Override
    public ColorsDescAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_color_description, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorsDescAdapter.ViewHolder viewHolder, int pos) {

        Mood mood = allMoods.get(pos);
        String colorStr = mood.getHexColor();
        String desc = mood.getName();
        // Color.parseColor throws IllegalArgumentException unless the stored text is a form it
        // accepts, such as "#RRGGBB", so one bad mood fails its bind.
        int colorValue = Color.parseColor(colorStr);

        viewHolder.color.setCardBackgroundColor(colorValue);
        viewHolder.description.setText(desc);
    }


    @Override
    public int getItemCount() {
        return allMoods.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found once per inflated row, so rebinding a recycled row does not search the view tree
         * again.
         */
        private final CardView color;
        private final TextView description;

        ViewHolder(View view) {
            super(view);
            color = view.findViewById(R.id.colorDescriptionBox);
            description = view.findViewById(R.id.colorDescriptionLabel);
        }
    }


}
