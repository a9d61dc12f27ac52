// Stand-in (not part of the app): the Stone terminal apps (payment, cancel, reprint, print deep links), a device's part.
package com.beltato.foods.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the Stone terminal apps: they are the device's apps, not part of this project.
 *
 * On a Stone terminal four apps answer deep links: payment (payment-app://pay), cancel
 * (cancel-app://cancel), reprint (reprinter-app://reprint) and print (printer-app://print). Each
 * one does its work and answers with a VIEW intent to the return URI named by the request's return
 * scheme parameter (return_scheme, returnscheme or SCHEME_RETURN): host pay-response,
 * cancel-response, reprint-response or print-response. Android hands that intent to the app's
 * activity that declares the scheme; a singleTop activity on top gets it in onNewIntent.
 *
 * Here (Robolectric): registra(Context) installs the four activities in the package manager (the
 * device's part: the apps are installed there), so DeviceUtils, resolveActivity and
 * queryIntentActivities see a Stone terminal. atende(...) takes the deep link the app started last,
 * answers it from the request (payment approved echoing the amount, or refused when a test asked
 * for it) and delivers the return as Android would. Each printed image is written as a PNG under
 * target/impressoes/ so that a person can look at it.
 */
public final class StoneApps {

    public static final String PACOTE = "standin.stone.apps";

    public static final String PAGAMENTO = "payment-app";
    public static final String CANCELAMENTO = "cancel-app";
    public static final String REIMPRESSAO = "reprinter-app";
    public static final String IMPRESSAO = "printer-app";

    /** esquema, host, atividade e host da resposta de cada app. */
    private static final String[][] APPS = {
            {PAGAMENTO, "pay", "Pagamento", "pay-response"},
            {CANCELAMENTO, "cancel", "Cancelamento", "cancel-response"},
            {REIMPRESSAO, "reprint", "Reimpressao", "reprint-response"},
            {IMPRESSAO, "print", "Impressao", "print-response"},
    };

    public static final File PASTA_IMPRESSOES = new File("target/impressoes");

    private static final Map<String, Uri> ultimos = new HashMap<>();
    private static final List<File> impressoes = new ArrayList<>();
    private static String motivoRecusa;
    private static String tipoNoApp = "VOUCHER";
    private static int sequencia;

    private StoneApps() {
    }

    /** Instala os quatro apps no aparelho (package manager do Robolectric) e limpa o estado. */
    public static void registra(Context ctx) {
        limpa();
        for (String[] app : APPS) {
            ComponentName c = new ComponentName(PACOTE, PACOTE + "." + app[2]);
            ActivityInfo info = shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
            info.exported = true;
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addCategory(Intent.CATEGORY_BROWSABLE);
            f.addDataScheme(app[0]);
            f.addDataAuthority(app[1], null);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, f);
        }
    }

    /** Remove os apps: o aparelho passa a ser um celular comum. */
    public static void desinstala(Context ctx) {
        for (String[] app : APPS) {
            shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(PACOTE, PACOTE + "." + app[2]));
        }
    }

    /** O próximo pagamento, cancelamento ou reimpressão é recusado com este motivo. */
    public static void recusaProxima(String motivo) {
        motivoRecusa = motivo;
    }

    /** Tipo que o operador escolhe no app de pagamento quando o pedido não traz transaction_type. */
    public static void escolheNoApp(String tipo) {
        tipoNoApp = tipo;
    }

    /** Último pedido recebido pelo app do esquema dado (payment-app, cancel-app...), ou null. */
    public static Uri ultimoPedido(String esquema) {
        return ultimos.get(esquema);
    }

    /** Arquivos PNG impressos desde o registro, na ordem. */
    public static List<File> impressoes() {
        return Collections.unmodifiableList(impressoes);
    }

    /** Atende o último deep link iniciado e entrega a resposta à atividade que está na frente. */
    public static Uri atende(Activity ativa) {
        return atende(ativa, null);
    }

    /** Igual, entregando a resposta pelo controller da atividade (newIntent). */
    public static Uri atende(ActivityController<? extends Activity> controle) {
        return atende(controle.get(), controle);
    }

    /**
     * Devolve a URI de retorno enviada (null quando não há deep link dos apps pendente ou o pedido
     * não diz para onde voltar). Uma resposta que nenhuma atividade declara é descartada.
     */
    private static Uri atende(Activity ativa, ActivityController<? extends Activity> controle) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent proximo = app.peekNextStartedActivity();
        String[] dados = proximo == null || proximo.getData() == null ? null : appDe(proximo.getData());
        if (dados == null) return null;
        app.getNextStartedActivity();

        Uri pedido = proximo.getData();
        ultimos.put(pedido.getScheme(), pedido);
        String volta = primeiro(pedido, "return_scheme", "returnscheme", "SCHEME_RETURN");
        if (volta == null) return null;

        Uri.Builder b = volta.contains("://") ? Uri.parse(volta).buildUpon()
                : new Uri.Builder().scheme(volta).authority(dados[3]);
        switch (dados[0]) {
            case PAGAMENTO:
                if (recusa(b)) break;
                String tipo = tipoDe(pedido.getQueryParameter("transaction_type"));
                String atk = String.format(Locale.ROOT, "%d%04d", System.currentTimeMillis(), ++sequencia);
                b.appendQueryParameter("success", "true").appendQueryParameter("code", "0");
                poe(b, "amount", pedido.getQueryParameter("amount"));
                poe(b, "order_id", pedido.getQueryParameter("order_id"));
                b.appendQueryParameter("type", tipo)
                        .appendQueryParameter("brand", bandeiraDe(tipo))
                        .appendQueryParameter("atk", atk)
                        .appendQueryParameter("authorization_code",
                                String.format(Locale.ROOT, "%06d", Math.abs(atk.hashCode()) % 1000000))
                        .appendQueryParameter("authorization_date_time",
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                String parcelas = pedido.getQueryParameter("installment_count");
                b.appendQueryParameter("installments", parcelas != null ? parcelas : "1");
                break;
            case CANCELAMENTO:
            case REIMPRESSAO:
                if (recusa(b)) break;
                b.appendQueryParameter("success", "true").appendQueryParameter("code", "0");
                poe(b, "atk", primeiro(pedido, "atk", "ATK"));
                poe(b, "amount", pedido.getQueryParameter("amount"));
                break;
            default:
                imprime(pedido.getQueryParameter("PRINTABLE_CONTENT"));
                b.appendQueryParameter("success", "true").appendQueryParameter("code", "0");
        }
        Uri retorno = b.build();
        entrega(ativa, controle, retorno);
        return retorno;
    }

    private static void limpa() {
        ultimos.clear();
        impressoes.clear();
        motivoRecusa = null;
        tipoNoApp = "VOUCHER";
    }

    private static String[] appDe(Uri uri) {
        for (String[] app : APPS) {
            if (app[0].equals(uri.getScheme()) && app[1].equals(uri.getHost())) return app;
        }
        return null;
    }

    private static String primeiro(Uri uri, String... nomes) {
        for (String nome : nomes) {
            String v = uri.getQueryParameter(nome);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    private static void poe(Uri.Builder b, String nome, String valor) {
        if (valor != null) b.appendQueryParameter(nome, valor);
    }

    private static boolean recusa(Uri.Builder b) {
        if (motivoRecusa == null) return false;
        b.appendQueryParameter("success", "false").appendQueryParameter("code", "1010")
                .appendQueryParameter("reason", motivoRecusa).appendQueryParameter("message", motivoRecusa);
        motivoRecusa = null;
        return true;
    }

    private static String tipoDe(String transactionType) {
        if (transactionType == null) return tipoNoApp;
        switch (transactionType) {
            case "CREDIT": return "CREDITO";
            case "DEBIT": return "DEBITO";
            case "INSTANT_PAYMENT": return "DEBITO";
            default: return transactionType;
        }
    }

    private static String bandeiraDe(String tipo) {
        switch (tipo) {
            case "CREDITO": return "VISA";
            case "DEBITO": return "MASTERCARD";
            case "PIX": return "PIX";
            default: return "ALELO";
        }
    }

    /** Cada imagem Base64 do PRINTABLE_CONTENT vira um PNG em target/impressoes/. */
    private static void imprime(String conteudo) {
        if (conteudo == null) return;
        try {
            JSONArray itens = new JSONArray(conteudo);
            PASTA_IMPRESSOES.mkdirs();
            for (int i = 0; i < itens.length(); i++) {
                JSONObject item = itens.getJSONObject(i);
                if (!"image".equals(item.optString("type"))) continue;
                byte[] bytes = Base64.decode(item.getString("imagePath"), Base64.DEFAULT);
                File png = new File(PASTA_IMPRESSOES, String.format(Locale.ROOT, "impressao-%d-%03d.png",
                        System.currentTimeMillis(), impressoes.size() + 1));
                BufferedImage imagem = ImageIO.read(new ByteArrayInputStream(bytes));
                if (imagem != null) {
                    ImageIO.write(imagem, "png", png);
                } else {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    try (OutputStream out = new FileOutputStream(png)) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                impressoes.add(png);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Impressão inválida: " + e, e);
        }
    }

    /**
     * Como o Android: a atividade do app que declara a URI de retorno a recebe; sendo a que está na
     * frente e singleTop, pelo onNewIntent; senão é iniciada. Sem destinatário, a resposta se perde.
     */
    private static void entrega(Activity ativa, ActivityController<? extends Activity> controle, Uri retorno) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent it = new Intent(Intent.ACTION_VIEW, retorno);
        List<ResolveInfo> destinos = ctx.getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
        if (destinos.isEmpty()) return;
        ActivityInfo destino = destinos.get(0).activityInfo;
        it.setComponent(new ComponentName(destino.packageName, destino.name));
        if (ativa != null && !ativa.isFinishing() && ativa.getClass().getName().equals(destino.name)
                && destino.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            if (controle != null) {
                controle.newIntent(it);
            } else {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ativa, it);
            }
        } else {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
