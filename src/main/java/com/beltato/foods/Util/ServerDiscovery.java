package com.beltato.foods.Util;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Descoberta de servidor na rede local via UDP broadcast (porta 4002).
 *
 * O app cliente envia um broadcast UDP e aguarda as respostas dos servidores. Cada servidor responde com um JSON contendo nome e porta.
 *
 * Uso típico: List<ServerInfo> servers = ServerDiscovery.discover(); ServerInfo server = ServerDiscovery.resolveByName("Foods-Servidor");
 */
public class ServerDiscovery
{
  private static final int    DISCOVERY_PORT   = 4002;
  private static final String DISCOVERY_MSG    = "ELLO_FOODS_DISCOVER";
  /**
   * A short timeout on each receive lets the loop recheck the deadline. The total wait can overrun
   * by about one receive timeout.
   */
  private static final int    RECEIVE_TIMEOUT_MS = 200;
  private static final int    TOTAL_TIMEOUT_MS   = 2000;  // aguarda respostas por até 2s

  public static class ServerInfo
  {
    public final String name;
    public final String host;
    public final int    port;

    public ServerInfo(String name, String host, int port)
    {
      this.name = name;
      this.host = host;
      this.port = port;
    }

    @Override
    public String toString()
    {
      return name + "  (" + host + ")";
    }
  }

  /**
   * Envia um broadcast UDP e coleta as respostas por até TOTAL_TIMEOUT_MS. Deve ser chamado em background thread (bloqueante).
   *
   * @return lista de servidores encontrados (vazia se nenhum respondeu)
   */
  public static List<ServerInfo> discover()
  {
    List<ServerInfo> servers = new ArrayList<>();
    DatagramSocket   socket  = null;

    try
    {
      socket = new DatagramSocket();
      socket.setBroadcast(true);
      socket.setSoTimeout(RECEIVE_TIMEOUT_MS);

      byte[] sendData = DISCOVERY_MSG.getBytes("UTF-8");
      DatagramPacket sendPacket = new DatagramPacket(
          sendData,
          sendData.length,
          InetAddress.getByName(System.getProperty("foods.discovery.address", "255.255.255.255")),
          DISCOVERY_PORT
      );
      socket.send(sendPacket);

      long deadline = System.currentTimeMillis() + TOTAL_TIMEOUT_MS;
      // Replies longer than 512 bytes are cut off by receive.
      byte[] recvBuf = new byte[512];

      while (System.currentTimeMillis() < deadline)
      {
        try
        {
          DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
          socket.receive(recvPacket);

          // The buffer is reused, so each reply is decoded right away, before the next receive
          // overwrites it.
          String json = new String(recvPacket.getData(), 0, recvPacket.getLength(), "UTF-8");
          String senderHost = recvPacket.getAddress().getHostAddress();

          ServerInfo info = parseResponse(json, senderHost);
          // Replies are deduplicated by sender IP, and the first reply from a host wins.
          // Unparseable replies are dropped.
          if (info != null && !containsHost(servers, senderHost))
            servers.add(info);
        }
        catch (SocketTimeoutException ignored)
        {
          // nenhum pacote nesse ciclo de timeout; continua até o prazo total
        }
      }
    }
    catch (Exception ignored)
    {
      // rede inacessível ou erro de sockets: retorna o que encontrou até agora
    }
    finally
    {
      if (socket != null) socket.close();
    }

    return servers;
  }

  /**
   * Resolve o IP atual do servidor com o nome fornecido.
   * Retorna null se nenhum servidor com esse nome foi encontrado na rede.
   */
  public static ServerInfo resolveByName(String name)
  {
    // Each call runs a full discovery, blocking about two seconds. The first case-insensitive name
    // match, in reply order, wins.
    for (ServerInfo s : discover())
      if (s.name.equalsIgnoreCase(name))
        return s;
    return null;
  }

  // Parse minimalista do JSON {"nome":"...","porta":...}
  static ServerInfo parseResponse(String json, String senderHost)
  {
    JsonNode node = JsonUtils.deserialize(json);
    if (node == null || !node.has("nome") || !node.has("porta")) return null;
    // Jackson's asInt yields 0 when "porta" is not numeric.
    return new ServerInfo(node.get("nome").asText(), senderHost, node.get("porta").asInt());
  }

  private static boolean containsHost(List<ServerInfo> list, String host)
  {
    for (ServerInfo s : list)
      if (s.host.equals(host))
        return true;
    return false;
  }
}
