/*
 * Shows a grid of products in a RecyclerView, each cell with name, price, a photo or a colored
 * no-photo placeholder and, in order mode, quantity controls. setProdutos replaces the list and
 * redraws, but setPedido and setFicha only store the order and mode for the next bind, so the
 * caller has to refresh the adapter for them to show. onBindViewHolder counts units already in the
 * order through quantidadeDoProduto and loads photos through carregaImagem and criaFonteImagem,
 * which turn inline base64 or server paths into a Glide source. Taps are only reported to the
 * GridListener and never change the order here.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.beltato.foods.R;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Credentials;

public class ProdutosAdapter extends RecyclerView.Adapter<ProdutosAdapter.ProdutoVH> {

    /**
     * Receives add and remove requests for a product; the caller updates the Pedido and rebinds to
     * see the new counts.
     */
    public interface GridListener {
        void onAdicionar(Produto produto);
        void onRemover(Produto produto);
    }

    /**
     * Brazilian locale so %.2f prints a decimal comma, e.g. 12.5 becomes "R$ 12,50".
     */
    private static final Locale BR_LOCALE = new Locale("pt", "BR");
    /**
     * Frame background shown behind a photo until Glide draws it.
     */
    private static final int LOADING_BG = 0xFFECEAE6;
    /**
     * Paired by index with PLACEHOLDER_FG; both arrays need the same length because indicePaleta
     * takes its modulus from this one.
     */
    private static final int[] PLACEHOLDER_BG = {
            0xFFF1E6D2, 0xFFE0E9EF, 0xFFE1EADD, 0xFFF0E2E4, 0xFFE8E4EE, 0xFFF1E3DA
    };
    private static final int[] PLACEHOLDER_FG = {
            0xFFB08A4A, 0xFF5E839B, 0xFF6E9163, 0xFFA8757F, 0xFF7E72A0, 0xFFA87B63
    };

    /**
     * Never null, because setProdutos swaps null for an empty list, so getItemCount can always
     * call size.
     */
    private List<Produto> produtos = new ArrayList<>();
    private final Configuracoes configuracoes;
    private final Context context;
    private final RequestOptions imageOptions;
    /**
     * Order whose items feed the counts; null is allowed and counts as zero.
     */
    private Pedido pedido;
    /**
     * When true, cells show counts and add/remove controls; when false they only display, though a
     * tap on the card still calls onAdicionar.
     */
    private boolean ficha;
    private GridListener gridListener;

    public ProdutosAdapter(Context ctx) {
        this.context = ctx;
        this.configuracoes = new Configuracoes(ctx);
        // CenterCrop fills the image view and trims the overflow, so photos of any shape take the
        // same cell size.
        imageOptions = new RequestOptions().transform(new CenterCrop());
    }

    public void setProdutos(List<Produto> produtos) {
        this.produtos = produtos == null ? new ArrayList<>() : produtos;
        notifyDataSetChanged();
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    public void setFicha(boolean ficha) {
        this.ficha = ficha;
    }

    public void setGridListener(GridListener gridListener) {
        this.gridListener = gridListener;
    }

    @Override
    public int getItemCount() {
        return produtos.size();
    }

    /**
     * Sums units of this product among the order's new items, leaving out items with complementos,
     * sabores or a pizza. Each quantity is rounded on its own, e.g. items of 1.0 and 2.0 give 3,
     * and 1.5 rounds to 2.
     */
    private int quantidadeDoProduto(long idProduto) {
        int total = 0;
        if (pedido != null && pedido.getItens() != null) {
            for (ItemPedido item : pedido.getItens()) {
                if (item.getNovo()
                        && item.getIdProduto() == idProduto
                        && item.complementos.isEmpty()
                        && item.sabores.isEmpty()
                        && item.pizza == null) {
                    total += (int) Math.round(item.getQuantidade());
                }
            }
        }
        return total;
    }

    @Override
    public ProdutoVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_produto_grid, parent, false);
        return new ProdutoVH(view);
    }

    @Override
    public void onBindViewHolder(ProdutoVH holder, int position) {
        Produto produto = produtos.get(position);
        holder.txtNome.setText(produto.getDescricao());

        // Any pending Glide request is cleared first so a load started for the product this
        // recycled cell showed before can't land on it later.
        if (produto.getImagem() == null || produto.getImagem().trim().isEmpty()) {
            // The same description always gets the same placeholder colors.
            int paleta = indicePaleta(produto.getDescricao());
            Glide.with(context).clear(holder.imgProduto);
            holder.imgProduto.setImageDrawable(null);
            holder.imgProduto.setVisibility(View.GONE);
            holder.imgFrame.setBackgroundColor(PLACEHOLDER_BG[paleta]);
            holder.txtSemFoto.setVisibility(View.VISIBLE);
            holder.txtSemFoto.setTextColor(PLACEHOLDER_FG[paleta]);
        } else {
            holder.txtSemFoto.setVisibility(View.GONE);
            // LOADING_BG stays visible until carregaImagem's request draws the photo.
            holder.imgFrame.setBackgroundColor(LOADING_BG);
            holder.imgProduto.setVisibility(View.VISIBLE);
            carregaImagem(holder.imgProduto, produto.getImagem());
        }

        // Counts are only looked up in ficha mode; otherwise qtd stays 0, which hides the subtotal
        // and badge below.
        int qtd = ficha ? quantidadeDoProduto(produto.getIdProduto()) : 0;

        holder.txtPreco.setText(String.format(BR_LOCALE, "R$ %.2f", produto.getPreco()));

        // Subtotal only beyond one unit, e.g. price 12.50 and qtd 3 show "(37,50)".
        if (qtd > 1) {
            holder.txtTotal.setText(String.format(BR_LOCALE, "(%.2f)", produto.getPreco() * qtd));
            holder.txtTotal.setVisibility(View.VISIBLE);
        } else {
            holder.txtTotal.setVisibility(View.GONE);
        }

        if (ficha) {
            holder.ctlRow.setVisibility(View.VISIBLE);
            // With units in the order, the stepper replaces the add button and its minus and plus
            // buttons report this product.
            if (qtd > 0) {
                holder.txtQtdBadge.setVisibility(View.VISIBLE);
                holder.txtQtdBadge.setText(String.valueOf(qtd));
                holder.txtQtd.setText(String.valueOf(qtd));
                holder.stepper.setVisibility(View.VISIBLE);
                holder.btnAdd.setVisibility(View.GONE);
                // Listeners are set again on every bind because holders are recycled; each lambda
                // captures the produto of this position.
                holder.btnMenos.setOnClickListener(v -> {
                    if (gridListener != null) gridListener.onRemover(produto);
                });
                holder.btnMais.setOnClickListener(v -> {
                    if (gridListener != null) gridListener.onAdicionar(produto);
                });
            } else {
                holder.txtQtdBadge.setVisibility(View.GONE);
                holder.stepper.setVisibility(View.GONE);
                holder.btnAdd.setVisibility(View.VISIBLE);
                holder.btnAdd.setOnClickListener(v -> {
                    if (gridListener != null) gridListener.onAdicionar(produto);
                });
            }
        } else {
            holder.txtQtdBadge.setVisibility(View.GONE);
            holder.ctlRow.setVisibility(View.GONE);
        }

        // A tap anywhere on the card adds the product, in either mode.
        holder.itemView.setOnClickListener(v -> {
            if (gridListener != null) gridListener.onAdicionar(produto);
        });
    }

    /**
     * Derives a stable palette index from the description's hash, e.g. a hash of 13 gives 13 % 6 =
     * 1; a null description uses 0.
     */
    private int indicePaleta(String descricao) {
        if (descricao == null) return 0;
        return Math.abs(descricao.hashCode()) % PLACEHOLDER_BG.length;
    }

    private void carregaImagem(ImageView imageView, String base64OrUrl) {
        // Clearing before the empty check means an empty value still cancels whatever this view
        // was loading.
        Glide.with(context).clear(imageView);
        if (base64OrUrl == null || base64OrUrl.trim().isEmpty()) {
            return;
        }

        Object source = criaFonteImagem(base64OrUrl.trim());
        Glide.with(context)
                .load(source)
                .apply(imageOptions)
                .into(imageView);
    }

    private Object criaFonteImagem(String valor) {
        if (valor.startsWith("data:image")) {
            int separador = valor.indexOf(',');
            if (separador >= 0) {
                return decodeBase64(valor.substring(separador + 1));
            }
        }

        if (!valor.startsWith("http://") && !valor.startsWith("https://") && pareceBase64(valor)) {
            return decodeBase64(valor);
        }

        String url = valor;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            url = "http://" + configuracoes.getHost() + ":" + configuracoes.getPorta() + url;

            return new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Authorization", Credentials.basic(configuracoes.getUsuario(), configuracoes.getSenha()))
                    .build());
        }

        return url;
    }

    /**
     * Longer than 128 characters, no "://", and only base64 letters, digits, '+', '/', '=' and
     * line breaks; shorter strings fall through and are treated as paths.
     */
    private boolean pareceBase64(String value) {
        return value.length() > 128
                && !value.contains("://")
                && value.matches("^[A-Za-z0-9+/=\\r\\n]+$");
    }

    /**
     * Malformed input yields an empty array instead of an exception, so a bad image can't abort
     * the bind.
     */
    private byte[] decodeBase64(String value) {
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * Looks up every cell view once per inflated layout so binding does no findViewById.
     */
    public static class ProdutoVH extends RecyclerView.ViewHolder {

        final ImageView imgProduto;
        final TextView txtSemFoto;
        final View imgFrame;
        final TextView txtNome;
        final TextView txtPreco;
        final TextView txtTotal;
        final TextView txtQtdBadge;
        final View ctlRow;
        final View stepper;
        final TextView txtQtd;
        final TextView btnMenos;
        final TextView btnMais;
        final TextView btnAdd;

        ProdutoVH(View itemView) {
            super(itemView);
            imgProduto  = itemView.findViewById(R.id.imgGridProduto);
            txtSemFoto  = itemView.findViewById(R.id.txtGridSemFoto);
            imgFrame    = itemView.findViewById(R.id.imgFrame);
            txtNome     = itemView.findViewById(R.id.txtGridNome);
            txtPreco    = itemView.findViewById(R.id.txtGridPreco);
            txtTotal    = itemView.findViewById(R.id.txtGridTotal);
            txtQtdBadge = itemView.findViewById(R.id.txtGridQtdBadge);
            ctlRow      = itemView.findViewById(R.id.ctlGridRow);
            stepper     = itemView.findViewById(R.id.stepperGrid);
            txtQtd      = itemView.findViewById(R.id.txtGridQtd);
            btnMenos    = itemView.findViewById(R.id.btnGridMenos);
            btnMais     = itemView.findViewById(R.id.btnGridMais);
            btnAdd      = itemView.findViewById(R.id.btnGridAdd);
        }
    }
}
