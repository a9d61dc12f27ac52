/*
 * Shows a list of groups loaded from the API and lets the user drill down through them. Tapping a
 * group with subgroups reloads the list with its children, and tapping a group without subgroups
 * hands it to the host activity. The grupoSelecionado field is the state shared between the click
 * handler and consulta, and it decides which parent id is requested. The host must implement
 * GrupoSelecionadoListener, which onAttach checks, and consulta needs the views found in
 * onCreateView first.
 */
package com.beltato.foods;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beltato.foods.adapters.GruposAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Grupo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_Grupos extends Fragment {

    private GruposAdapter mAdapter;
    private GrupoSelecionadoListener listener;
    private ListView listView;
    private   ProgressBar progressBar;
    private Grupo grupoSelecionado;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mRootView =  inflater.inflate(R.layout.fragmet__grupos, null);

        listView = mRootView.findViewById(R.id.lstGrupo);
        progressBar = mRootView.findViewById(R.id.progressBar);

        // Must run after listView and progressBar are assigned, since consulta uses both; on a
        // first creation grupoSelecionado is null, so the top level is requested.
        consulta();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Stored before branching because consulta reads this field to choose the parent
                // id for the next request.
                grupoSelecionado = (Grupo) mAdapter.getItem(position);
                if(grupoSelecionado.getPossuiSubgrupos())
                    consulta();
                else
                    listener.onGrupoSelecionado(grupoSelecionado);

            }
        });

        return mRootView;

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof GrupoSelecionadoListener) {
            // Kept for later clicks, which call it with no null check; a host without the
            // interface fails here at attach time instead of on the first tap.
            listener = (GrupoSelecionadoListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " deve implementar Fragment_Grupos.GrupoSelecionadoListener");
        }
    }

    protected void consulta(){

        progressBar.setVisibility(View.VISIBLE);

        // A new empty adapter per query drops the previous level's rows, so the list is blank
        // while the request runs.
        mAdapter = new GruposAdapter(getActivity());
        listView.setAdapter(mAdapter);

        // 0 requests the top-level groups; after tapping a group with subgroups whose id is 7, the
        // request uses 7 and returns its children.
        long idGrupo = 0;
        if(grupoSelecionado != null && grupoSelecionado.getPossuiSubgrupos())
            idGrupo = grupoSelecionado.getIdGrupo();

        new FoodsAPI(new Configuracoes(getActivity())).obtemGrupos(idGrupo, new Callback<List<Grupo>>() {
            @Override
            public void onResponse(Call<List<Grupo>> call, Response<List<Grupo>> response) {

                progressBar.setVisibility(View.GONE);
                mAdapter.setGrupos(response.body());
                if (!response.isSuccessful()) showToast("Erro ao obter grupos. Código: " + response.code());

            }

            @Override
            public void onFailure(Call<List<Grupo>> call, Throwable t) {

                progressBar.setVisibility(View.GONE);
                Log.e("erro", "consulta", t);
                showToast(t.getMessage());

            }
        });

    }

    private void showToast(String msg){
        Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
    }

    public interface GrupoSelecionadoListener {
        void onGrupoSelecionado(Grupo grupo);
    }
}
