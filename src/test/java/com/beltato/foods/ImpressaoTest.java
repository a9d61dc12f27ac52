/*
 * Checks that the printing helpers render extrato, recibo, ficha tickets, NFC-e and the customer
 * logo as 384-pixel-wide images and hand them to the Stone print app. StoneApps answers each print
 * request and keeps the PNG files it produced. Before each test, empresa saves company data to
 * Configuracoes and builds a bare Activity to print from. imprime notes how many prints already
 * exist, runs the call, lets StoneApps serve it and returns only the new images. The tests cover
 * printout sizes and QR readability, one ticket per unit for fichas and their batching, and the
 * binarization and caching of the customer logo.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.ResultadoPagamento;
import com.beltato.foods.stubs.StoneApps;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Extrato, recibo, tickets da ficha, NFC-e e logo chegam à impressora da Stone (stand-in) como imagens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpressaoTest extends Ambiente {

    /**
     * A plain Activity that serves as the context launching the print requests and showing the
     * error toasts.
     */
    private Activity tela;

    @Before
    public void empresa() {
        // dados da empresa como o login os carrega do servidor
        Configuracoes config = new Configuracoes(ctx);
        config.setNomeEmpresa("Restaurante Bom Prato Ltda");
        config.setCnpjEmpresa("12345678000195");
        config.setEnderecoEmpresa("Rua das Flores, 100 - Centro - Cuiaba-MT");
        config.setTelefoneEmpresa("(65) 3333-4444");
        // Persisted so that Configuracoes instances built later from ctx see the company data.
        config.salva();
        tela = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static ItemPedido item(long id, String descricao, double quantidade, double valor) {
        ItemPedido item = new ItemPedido();
        item.setIdProduto(id);
        item.setDescricao(descricao);
        item.setValorUnitario(valor);
        item.setQuantidade(quantidade);
        // Every item carries a 10% service rate, so the single 4.00 water in the first test comes
        // to the 4.40 that is paid.
        item.setTaxaServico(10);
        return item;
    }

    /** Atende a impressão que a chamada pediu e devolve as imagens impressas por ela. */
    private List<BufferedImage> imprime(Runnable chamada) throws Exception {
        // Counting first lets the returned list hold only this call's images, even though
        // StoneApps keeps the prints of earlier calls.
        int antes = StoneApps.impressoes().size();
        chamada.run();
        // The print call's request is served by StoneApps.atende before its files are read.
        StoneApps.atende(tela);
        List<BufferedImage> imagens = new ArrayList<>();
        for (File png : StoneApps.impressoes().subList(antes, StoneApps.impressoes().size())) {
            BufferedImage imagem = ImageIO.read(png);
            // Each printed image must be exactly 384 pixels wide.
            assertEquals(384, imagem.getWidth());
            imagens.add(imagem);
        }
        return imagens;
    }

    private static int luminancia(BufferedImage imagem, int x, int y) {
        int rgb = imagem.getRGB(x, y);
        // Luma with 0.299, 0.587 and 0.114 weights in integer per-mille form, so white
        // (255,255,255) gives 255000/1000 = 255 and black gives 0.
        return (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
    }

    @Test
    public void extratoReciboENfceChegamAImpressora() throws Exception {
        Pedido mesa = new Pedido(21);
        mesa.setIdPedidoFoods(104);
        mesa.adicionaItem(item(1002, "Agua mineral", 1, 4.0));
        Pagamento pag = new Pagamento();
        pag.setIdPedidoFoods(104);
        pag.setEmpresa(1);
        pag.setForma(1);
        // Paying 4.40 (4.00 plus 10%) through the server first makes order 104 paid, so an NFC-e
        // can be emitted for it later.
        pag.setValor(4.40);
        FoodsAPI api = new FoodsAPI(new Configuracoes(ctx));
        assertTrue(api.enviarPagamentoSync(pag).isSuccessful());
        mesa.adicionaPagamento(pag);

        List<BufferedImage> extrato = imprime(() -> StonePrinterDeeplink.printExtratoAsImage(tela, mesa, "Joao Garcom"));
        assertEquals(1, extrato.size());
        // Only lower bounds on the height are checked, so the layout can grow without breaking the
        // test.
        assertTrue(extrato.get(0).getHeight() > 700);
        List<BufferedImage> recibo = imprime(() -> StonePrinterDeeplink.printPaymentReceipt(tela, mesa, pag, "Joao Garcom"));
        assertEquals(1, recibo.size());
        assertTrue(recibo.get(0).getHeight() > 400);

        // NFC-e do pedido pago, emitida pelo servidor; o QR Code impresso se lê
        ResultadoPagamento nfce = new ObjectMapper().readValue(api.emitirNFCeSync(pag).body().string(), ResultadoPagamento.class);
        assertTrue(nfce.isNfceAutorizada());
        List<BufferedImage> cupom = imprime(() -> StonePrinterDeeplink.printNFCe(tela, mesa, nfce));
        assertEquals(1, cupom.size());
        BufferedImage imagem = cupom.get(0);
        assertTrue(imagem.getHeight() > 1200);
        // The pixels of the whole image feed ZXing's luminance source, and the decoded QR Code
        // must be exactly the nfce_qrcode text the server returned.
        int[] pixels = imagem.getRGB(0, 0, imagem.getWidth(), imagem.getHeight(), null, 0, imagem.getWidth());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(imagem.getWidth(), imagem.getHeight(), pixels)));
        assertEquals(nfce.getNfceQrcode(), new QRCodeReader().decode(bits).getText());

        // sem o app de impressão: aviso de erro
        semStone();
        // Once semStone has run, the print call reports the failure through a toast instead of
        // throwing.
        StonePrinterDeeplink.printExtratoAsImage(tela, mesa, "Joao Garcom");
        assertEquals("Erro na impressao: App de impressao Stone nao encontrado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fichaImprimeUmTicketPorUnidadeTambemEmLotes() throws Exception {
        // A ficha prints one ticket per unit, so 3 cans plus 1 burger give 4 tickets, while a
        // venda with the same 3 cans gives a single extrato.
        Pedido ficha = Pedido.novaFicha();
        ficha.adicionaItem(item(1001, "Coca-Cola lata", 3, 6.0));
        ficha.adicionaItem(item(2001, "X-Burger", 1, 25.0));
        assertEquals(4, imprime(() -> StonePrinterDeeplink.printExtratoAsImage(tela, ficha, "Maria Caixa")).size());

        // venda tem extrato único
        Pedido venda = Pedido.novaVenda();
        venda.adicionaItem(item(1001, "Coca-Cola lata", 3, 6.0));
        assertEquals(1, imprime(() -> StonePrinterDeeplink.printExtratoAsImage(tela, venda, "Maria Caixa")).size());

        // montarLotesTicketsFicha renders each ticket as a string and groups the strings into
        // batches, and 4 small tickets fit in one batch.
        List<List<String>> lotes = StonePrinterDeeplink.montarLotesTicketsFicha(tela, ficha, "Maria Caixa");
        assertEquals(1, lotes.size());
        assertEquals(4, lotes.get(0).size());
        // Printing a non-empty batch returns true and yields one image per ticket, and the last
        // request to the print app carries SHOW_FEEDBACK_SCREEN=false.
        List<BufferedImage> tickets = imprime(() -> assertTrue(StonePrinterDeeplink.imprimirLoteBase64(tela, lotes.get(0))));
        assertEquals(4, tickets.size());
        assertEquals("false", StoneApps.ultimoPedido(StoneApps.IMPRESSAO).getQueryParameter("SHOW_FEEDBACK_SCREEN"));
        BufferedImage ticket = tickets.get(0);
        // Every pixel of the first ticket, with alpha ignored, must be pure black or pure white.
        for (int x = 0; x < ticket.getWidth(); x++) {
            for (int y = 0; y < ticket.getHeight(); y++) {
                int rgb = ticket.getRGB(x, y) & 0xffffff;
                assertTrue("ticket binarizado", rgb == 0 || rgb == 0xffffff);
            }
        }

        // muitos tickets: lotes de até 400.000 caracteres, na ordem, sem perder nenhum
        Pedido grande = Pedido.novaFicha();
        // 60 units give 60 tickets, which exceed one 400,000-character batch, so several batches
        // result and their sizes must still add up to 60.
        grande.adicionaItem(item(1001, "Coca-Cola lata", 60, 6.0));
        List<List<String>> varios = StonePrinterDeeplink.montarLotesTicketsFicha(tela, grande, "Maria Caixa");
        int total = 0;
        for (List<String> lote : varios) {
            int tamanho = 0;
            for (String b : lote) tamanho += b.length();
            assertTrue(tamanho <= 400_000);
            total += lote.size();
        }
        assertTrue(varios.size() > 1);
        assertEquals(60, total);

        // An empty order yields no batches, and printing an empty batch returns false.
        assertTrue(StonePrinterDeeplink.montarLotesTicketsFicha(tela, new Pedido(), "Maria Caixa").isEmpty());
        assertFalse(StonePrinterDeeplink.imprimirLoteBase64(tela, Collections.emptyList()));
    }

    @Test
    public void logoDoClienteSaiBinarizadaEComCacheReutilizado() throws Exception {
        // logo cinza-claro com miolo branco e margem transparente
        Bitmap logo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);
        Paint tinta = new Paint();
        tinta.setColor(Color.rgb(200, 200, 200));
        // The gray frame spans x 100 to 500 and y 100 to 300 (400x200) with a white 300x100 core,
        // and the rest of the bitmap stays transparent.
        canvas.drawRect(100, 100, 500, 300, tinta);
        tinta.setColor(Color.WHITE);
        canvas.drawRect(150, 150, 450, 250, tinta);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The logo is saved as a data URI, with the PNG bytes Base64-encoded without line breaks.
        String base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        Configuracoes config = new Configuracoes(ctx);
        config.setLogoCliente(base64);
        config.salva();
        // Clears BasePrinter's static in-memory logo so that no logo from an earlier test is
        // reused.
        ReflectionHelpers.setStaticField(BasePrinter.class, "memLogo", null);

        // The prebake writes a thermal version to a file in the app's files directory whose name
        // starts with logo_cliente_thermal_, and exactly one such file is expected.
        BasePrinter.prebakeLogoCliente(ctx, base64);
        File[] cache = ctx.getFilesDir().listFiles((d, nome) -> nome.startsWith("logo_cliente_thermal_"));
        assertEquals(1, cache.length);
        BufferedImage termica = ImageIO.read(cache[0]);
        // 320/400 = 0.8, and the height is scaled by the same factor, so 200 becomes 160.
        assertEquals(320, termica.getWidth()); // margem cortada, 400x200 reduzida a 320x160
        assertEquals(160, termica.getHeight());

        // The corner pixel lies on the light-gray frame, which binarization turns black, while
        // (160,80) lies in the white core and stays white.
        assertEquals(0xff000000, termica.getRGB(0, 0));
        assertEquals(0xffffffff, termica.getRGB(160, 80));

        // no extrato a moldura cinza sai preta e o miolo branco, centrada no topo; a logo vem da
        // memoria (o arquivo apagado nao e refeito)
        assertTrue(cache[0].delete());
        Pedido mesa = new Pedido(2);
        mesa.adicionaItem(item(1001, "Coca-Cola lata", 2, 6.0));
        BufferedImage extrato = imprime(() -> StonePrinterDeeplink.printExtratoAsImage(tela, mesa, "Joao Garcom")).get(0);
        // (40,30) falls on the black frame, and (192,104) is the logo's centre: 192 is half of
        // 384, and 104 is a 24-pixel top offset plus 80, half the logo's height.
        assertTrue(luminancia(extrato, 40, 30) < 60);
        assertTrue(luminancia(extrato, 192, 24 + 80) > 220);
        // The file is still missing after printing, so the extrato used the logo held in memory
        // and did not rewrite the cache.
        assertFalse(cache[0].exists());

        // outra execucao do app (memoria vazia) com o arquivo em cache: o prebake nao refaz a logo
        Bitmap marca = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // An all-black PNG 100 pixels wide is written over the cache file as a marker, since a
        // rebuilt logo would be 320 wide.
        marca.eraseColor(Color.BLACK);
        try (OutputStream out = new FileOutputStream(cache[0])) {
            marca.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clearing memLogo again leaves only the file, as in a new process.
        ReflectionHelpers.setStaticField(BasePrinter.class, "memLogo", null);
        BasePrinter.prebakeLogoCliente(ctx, base64);
        // A width of 100 shows that the prebake kept the existing cache file and did not rebuild
        // it.
        assertEquals(100, ImageIO.read(cache[0]).getWidth());
    }
}
