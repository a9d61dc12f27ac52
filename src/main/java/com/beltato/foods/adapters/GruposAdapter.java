/*
 * Feeds a ListView with groups, one inflated lista_grupo row per group, showing its description. A
 * new row stores a ViewHolder in its tag, and a recycled row reuses that holder. setGrupos
 * replaces the backing list and tells the list to redraw.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltato.foods.R;
import com.beltato.foods.models.Grupo;

import java.util.ArrayList;
import java.util.List;

public class GruposAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<Grupo> grupos = new ArrayList<>();

    public GruposAdapter(Context ctx){

        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    public void setGrupos(List<Grupo> grupos) {

        // A null list becomes an empty one, so getCount and getView never see null. The caller's
        // list is kept as is, not copied.
        this.grupos = grupos != null ? grupos : new ArrayList<Grupo>();

        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return grupos.size();
    }

    @Override
    public Object getItem(int position) {
        return grupos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the group's own id, not its position.
        return grupos.get(position).getIdGrupo();
    }

    public static class ViewHolder {
        public TextView txtDesc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a new row is inflated and its text view looked up. A recycled row brings its holder
        // in the tag, so scrolling skips findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lista_grupo, parent, false);
            holder = new GruposAdapter.ViewHolder();
            holder.txtDesc = convertView.findViewById(R.id.txtDesc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtDesc.setText(grupos.get(position).getDescricao());

        return convertView;
    }
}
