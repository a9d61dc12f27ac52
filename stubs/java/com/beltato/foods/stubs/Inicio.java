// Start command (not part of the app): runs the app under Robolectric against the stand-ins; mvn -B -q test -Dtest=Inicio.
package com.beltato.foods.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.beltato.foods.models.Configuracoes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * THE START COMMAND (not a test): `mvn -B -q test -Dtest=Inicio` runs the app under Robolectric,
 * which stands in for the Android device. It does the host's part and no more: starts the Foods
 * server stand-in (ServidorFoods) on 127.0.0.1, installs the Stone apps stand-in (StoneApps),
 * writes host 127.0.0.1, the stand-in's port, user and password into the settings as a configured
 * terminal has them, points the server discovery at 127.0.0.1, initialises WorkManager as Android
 * does, starts the launcher activity found through the manifest's MAIN/LAUNCHER intent, and writes
 * what the screen shows to target/telas/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void inicia() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ServidorFoods servidor = ServidorFoods.inicia();
        try {
            System.setProperty("foods.discovery.address", "127.0.0.1");
            StoneApps.registra(ctx);

            Configuracoes config = new Configuracoes(ctx);
            config.setHost("127.0.0.1");
            config.setPorta(servidor.getPorta());
            config.setUsuario(ServidorFoods.USUARIO);
            config.setSenha(ServidorFoods.SENHA);
            config.salva();

            AppInitializer.getInstance(ctx).initializeComponent(WorkManagerInitializer.class);

            Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx.getPackageName());
            ActivityInfo info = ctx.getPackageManager().queryIntentActivities(lancador, 0).get(0).activityInfo;
            lancador.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Class<? extends Activity> classe = Class.forName(info.name).asSubclass(Activity.class);

            ActivityController<? extends Activity> controle = Robolectric.buildActivity(classe, lancador).setup();
            Activity tela = controle.get();
            // The app may call the server on start: let its answers arrive.
            for (int i = 0; i < 30 && !tela.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();

            File arquivo = new File("target/telas/inicio.png");
            desenha(tela, arquivo);
            System.out.println("Inicio: " + info.name + " (servidor em 127.0.0.1:" + servidor.getPorta()
                    + ") -> " + arquivo.getAbsolutePath());
            Intent aberta = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (aberta != null) System.out.println("Inicio: a tela abriu " + aberta);
            controle.pause().stop().destroy();
        } finally {
            servidor.para();
        }
    }

    private static void desenha(Activity tela, File arquivo) throws Exception {
        View raiz = tela.getWindow().getDecorView();
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        arquivo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
