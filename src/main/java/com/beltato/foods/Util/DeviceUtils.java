package com.beltato.foods.Util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public final class DeviceUtils
{
    private DeviceUtils()
    {
    }

    /**
     * Retorna true quando este app esta sendo executado na maquininha Stone.
     *
     * A heuristica combina duas evidencias:
     *
     * 1) Build.MANUFACTURER/Build.MODEL identificam aparelhos tratados como "Stone":
     *    - Tectoy T8 (MODEL contem T8 e/ou MANUFACTURER = TECTOY)
     *
     * 2) Presenca de um app que responde ao deep link "payment-app://pay".
     *    Se nenhum app responder, tratamos como celular.
     */
    public static boolean isStoneTerminal(Context context)
    {
        String fabricante = Build.MANUFACTURER;
        String modelo     = Build.MODEL;

        // The hardware check needs no PackageManager query. Any model containing "T8", in any
        // case, counts as a Stone terminal.
        if ("TECTOY".equalsIgnoreCase(fabricante)
                || (modelo != null && modelo.toUpperCase().contains("T8")))
        {
            return true;
        }

        // With a null context only the hardware check applies, so other devices are reported as
        // phones.
        if (context == null)
            return false;

        Intent sondaStone = new Intent(Intent.ACTION_VIEW, Uri.parse("payment-app://pay"));
        List<ResolveInfo> apps = context.getPackageManager()
                .queryIntentActivities(sondaStone, 0);
        return !apps.isEmpty();
    }

    /**
     * Retorna true quando este app esta em um celular (nao em uma maquininha Stone).
     * Inverso de {@link #isStoneTerminal(Context)}.
     */
    public static boolean isCelular(Context context)
    {
        return !isStoneTerminal(context);
    }
}
