package com.beltato.foods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.stubs.ServidorFoods;
import com.beltato.foods.stubs.StoneApps;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Ambiente comum dos testes (estenda esta classe): antes de cada teste inicia o servidor Foods
 * (stubs/ServidorFoods) em 127.0.0.1, grava host, porta, usuário e senha nas configurações como
 * um terminal configurado as tem, aponta a descoberta para 127.0.0.1, instala os apps da Stone
 * (StoneApps; semStone() os remove) e inicia o WorkManager de teste. Depois de cada teste para o
 * servidor e zera o estado estático do app (FoodsAPI, AppDatabase, modo noturno).
 */
public abstract class Ambiente {

    /** Praça das mesas da semente do servidor. */
    public static final String PRACA = "1";

    protected Context ctx;
    protected ServidorFoods servidor;
    private HttpServer pagina;

    @Before
    public void preparaAmbiente() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        zeraEstado();
        servidor = ServidorFoods.inicia();
        System.setProperty("foods.discovery.address", "127.0.0.1");

        Configuracoes config = new Configuracoes(ctx);
        config.setHost("127.0.0.1");
        config.setPorta(servidor.getPorta());
        config.setUsuario(ServidorFoods.USUARIO);
        config.setSenha(ServidorFoods.SENHA);
        config.setPraca(PRACA);
        config.salva();

        StoneApps.registra(ctx);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    @After
    public void encerraAmbiente() {
        if (servidor != null) servidor.para();
        if (pagina != null) pagina.stop(0);
        zeraEstado();
    }

    /** O aparelho deixa de ser um terminal Stone (celular comum). */
    protected void semStone() {
        StoneApps.desinstala(ctx);
    }

    /** Aponta a porta configurada para um servidor web qualquer em 127.0.0.1, que responde 200 com uma página HTML. */
    protected void paginaHtml() throws IOException {
        pagina = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pagina.createContext("/", troca -> {
            troca.getRequestBody().readAllBytes();
            byte[] html = "<html><body>Roteador</body></html>".getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, html.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(html);
            }
        });
        pagina.start();
        Configuracoes config = new Configuracoes(ctx);
        config.setPorta(pagina.getAddress().getPort());
        config.salva();
    }

    private static void zeraEstado() {
        FoodsAPI.reset();
        FoodsAPI.setConfig(null);
        AppDatabase banco = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (banco != null) banco.close();
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode",
                AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // atividades de testes anteriores seriam recriadas quando o modo noturno muda
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    /**
     * Roda a fila da thread principal (onde chegam as respostas do Retrofit) até a condição valer;
     * falha depois de ~10 s.
     */
    public static void espera(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("Condição não atendida em 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Desenha a tela em target/telas/<nome>.png (o teste precisa de @GraphicsMode(NATIVE)). */
    public static File salvaTela(Activity atividade, String nome) {
        shadowOf(Looper.getMainLooper()).idle();
        View tela = atividade.getWindow().getDecorView();
        if (tela.getWidth() == 0) {
            int l = atividade.getResources().getDisplayMetrics().widthPixels;
            int a = atividade.getResources().getDisplayMetrics().heightPixels;
            tela.measure(View.MeasureSpec.makeMeasureSpec(l, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(a, View.MeasureSpec.EXACTLY));
            tela.layout(0, 0, l, a);
        }
        Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(imagem));
        File arquivo = new File("target/telas", nome + ".png");
        arquivo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError("Tela não gravada: " + arquivo, e);
        }
        return arquivo;
    }
}
