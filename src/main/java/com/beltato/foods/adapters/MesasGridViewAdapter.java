/*
 * Shows one button per Pedido in a grid, labelled with the pedido's number and coloured by its
 * status, and reports taps as a table number through MesaClickListener. The click handler is
 * attached once per inflated row and recovers the number by parsing the button's label, which
 * getView rewrites on every bind, so a recycled button reports the table it currently shows.
 */
package com.beltato.foods.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.beltato.foods.R;
import com.beltato.foods.models.Pedido;

import java.util.List;

public class MesasGridViewAdapter extends ArrayAdapter<Pedido> {
    private final List<Pedido> mesas;
    private final int layoutResourceId;
    private final Context context;
    /**
     * Public and also settable through setClickListener; it must be set before any button is
     * tapped, since onClick calls it directly.
     */
    public MesaClickListener clickListener;

    public MesasGridViewAdapter(Context context, int layoutResourceId, List<Pedido> pedidos) {
        super(context, layoutResourceId, pedidos);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.mesas = pedidos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder holder = null;
        View row = convertView;

        if (row == null) {
            // The context passed to the constructor must be an Activity, because it is cast to
            // obtain the inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();
            holder.btnMesa = row.findViewById(R.id.btnMesa);
            holder.btnMesa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    // Relies on the label being exactly the number written during binding, e.g.
                    // pedido 12 gets "12" and a tap reports 12.
                    int numero = Integer.parseInt(btn.getText().toString());
                    clickListener.onMesaClicada(numero);
                }
            });
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        Pedido pedido = mesas.get(position);

        holder.btnMesa.setText(String.valueOf(pedido.getNumero()));

        //Fundo do botao conforme o status do pedido: 0 = livre, 2 = fechado, 1 ou 7 = desabilitado
        if (pedido.getStatus() == 0){
            holder.btnMesa.setBackgroundResource(R.drawable.button_background_enabled_livre);
        }
        if (pedido.getStatus() == 1 || pedido.getStatus() == 7){
            holder.btnMesa.setBackgroundResource(R.drawable.button_background_disabled);
        }
        if (pedido.getStatus() == 2){
            holder.btnMesa.setBackgroundResource(R.drawable.button_background_enabled_fechado);
        }
        // Status 3 uses the plain enabled background; the checks are independent and at most one
        // matches a given status.
        if (pedido.getStatus() == 3){
            holder.btnMesa.setBackgroundResource(R.drawable.button_background_enabled);
        }

        return row;
    }

    public void setClickListener(MesaClickListener listener) {
        clickListener = listener;
    }

    public interface MesaClickListener {
        void onMesaClicada(int numeroMesa);
    }

    static class RecordHolder {
        Button btnMesa;
    }
}
