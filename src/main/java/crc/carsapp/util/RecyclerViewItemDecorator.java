package crc.carsapp.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed space, in pixels, after every item but the last of a list.
 */
public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration
{
    private final int m_spacing;

    public RecyclerViewItemDecorator(int spacing)
    {
        m_spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION marks a view being removed. The last item gets no space, so none trails the
        // list. Setting both right and bottom makes this work for horizontal and vertical lists.
        if ((position != RecyclerView.NO_POSITION) && (position < state.getItemCount() - 1))
        {
            outRect.right = m_spacing;
            outRect.bottom = m_spacing;
        }
    }
}
