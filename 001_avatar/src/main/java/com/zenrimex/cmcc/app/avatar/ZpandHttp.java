/*
 * Wraps one HttpURLConnection per instance for requests driven from native code, reporting each
 * result back through notifyStatus. open() must come first: it creates the connection and, for
 * POST, the part list that setBody appends to. setProperty, setConfig and setBody then fill
 * headers, the multipart boundary and the body parts. connect() writes the body, reads the
 * response and calls back on a background thread, after which getBody() returns the text. For
 * https, open() installs process-wide defaults that delegate certificate and hostname checks to
 * the platform's own trust manager and verifier.
 */
package com.zenrimex.cmcc.app.avatar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ZpandHttp {

	// Platform hostname verifier, captured before open() replaces the default
	private static final HostnameVerifier	sDefaultHostnameVerifier	= HttpsURLConnection.getDefaultHostnameVerifier();

	private HttpURLConnection			_httpConn;

	/**
	 * Passed back to notifyStatus so native code can match a result to its request.
	 */
	private int							_connId;
	private String						_method;
	private String						_boundary;
	/**
	 * Written only by the connect() thread after the whole body is read; a failed request leaves
	 * the previous value, which is null for a new instance.
	 */
	private String						_resStr;
	/**
	 * Set only through setProperty("Content-Length") and 0 otherwise; sendData uses it as the
	 * exact number of bytes the body must contain, boundaries included.
	 */
	private int							_contentLength;

	/**
	 * Body parts in send order, each a map with keys Header, Content and IsFile; created only by a
	 * POST open().
	 */
	private List<Map<String, String>>	_list;

	private myX509TrustManager			xtm	= new myX509TrustManager();
	private myHostnameVerifier			hnv	= new myHostnameVerifier();

	private static native void notifyStatus(int connId, int code);

	/**
	 * Returns false if the URL is malformed or the connection cannot be created; a TLS setup
	 * failure is only logged, and the connection is still opened with whatever socket factory was
	 * the default before.
	 */
	public boolean open(int connId, String urlString, boolean https, boolean post)
	{
		try
		{
			_connId = connId;

			if (https)
			{
				SSLContext sslContext = null;
				try
				{
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, new X509TrustManager[] { xtm }, null);
				}
				catch (GeneralSecurityException e)
				{
					e.printStackTrace();
				}
				if (sslContext != null)
				{
					// The default applies to every HttpsURLConnection created afterwards in the
					// process, not just this one, and must be set before openConnection below so
					// this connection picks it up.
					HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
				}

				HttpsURLConnection.setDefaultHostnameVerifier(hnv);
			}

			URL url = new URL(urlString);
			_httpConn = (HttpURLConnection) url.openConnection();
			_method = post ? "POST" : "GET";
			_httpConn.setRequestMethod(_method);
			// Asks the server not to compress, so the bytes read in connect() are the body as
			// sent.
			_httpConn.setRequestProperty("Accept-Encoding", "identity");

			if (post)
			{
				_list = new ArrayList<Map<String, String>>();

				_httpConn.setDoOutput(true);
				_httpConn.setDoInput(true);
				_httpConn.setUseCaches(false);
			}

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Disconnects on a new thread so the caller returns at once.
	 */
	public void close()
	{
		if (_httpConn != null)
		{
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						_httpConn.disconnect();
						_httpConn = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			thread.start();
		}
	}

	public void setProperty(String key, String value)
	{
		_httpConn.setRequestProperty(key, value);

		// The key match is case-sensitive, and a non-numeric value throws NumberFormatException
		// after the header has already been set.
		if (key.equals("Content-Length"))
		{
			_contentLength = Integer.parseInt(value);
		}
	}

	/**
	 * Only the "boundary" key is stored; every other key has no effect.
	 */
	public void setConfig(String key, String value)
	{
		if (key.equals("boundary"))
		{
			_boundary = value;
		}
		else if (key.equals("filename"))
		{

		}
	}

	/**
	 * Content is a file path when bfile is true and literal text otherwise; the flag is kept as
	 * "true" or "false" and parsed back in sendData.
	 */
	public void setBody(String header, String content, boolean bfile)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("Header", header);
		map.put("Content", content);
		map.put("IsFile", String.valueOf(bfile));

		_list.add(map);
	}

	/**
	 * With boundary "b" and parts (h1, c1), (h2, c2), the body is
	 * "\r\n--b\r\nh1c1\r\n--b\r\nh2c2\r\n--b--"; with no boundary the headers and contents are
	 * simply joined.
	 */
	private void sendData() throws Exception
	{
		if (_httpConn != null)
		{
			// Must be set before getOutputStream; the bytes written below must add up to exactly
			// _contentLength, or the connection rejects the body.
			_httpConn.setFixedLengthStreamingMode(_contentLength);

			OutputStream stream = new BufferedOutputStream(_httpConn.getOutputStream());

			for (int i = 0; i < _list.size(); i++)
			{
				Map<String, String> map = _list.get(i);

				StringBuilder sb = new StringBuilder();
				if (_boundary != null && _boundary.length() > 0)
				{
					sb.append("\r\n--");
					sb.append(_boundary);
					sb.append("\r\n");
				}

				sb.append(map.get("Header"));
				stream.write(sb.toString().getBytes());

				boolean bfile = Boolean.valueOf(map.get("IsFile"));
				if (bfile)
				{
					File file = new File(map.get("Content"));
					InputStream input = new BufferedInputStream(new FileInputStream(file));
					try
					{
						byte[] buf = new byte[1024];
						int bytesRead = 0;
						// Copies the file in 1 KB chunks, so the file is never held in memory
						// whole.
						while ((bytesRead = input.read(buf)) != -1)
						{
							stream.write(buf, 0, bytesRead);
						}
					}
					finally
					{
						input.close();
					}
				}
				else
				{
					stream.write(map.get("Content").getBytes());
				}
			}

			if (_boundary != null && _boundary.length() > 0)
			{
				stream.write(("\r\n--" + _boundary + "--").getBytes());
			}

			stream.close();
		}
	}

	public String getBody()
	{
		return _resStr;
	}

	/**
	 * statuscode stays -1 if anything throws before getResponseCode, so native code receives -1
	 * for a failed send or connect. For a 4xx or 5xx reply, getInputStream throws, so the real
	 * code is reported but _resStr keeps its old value.
	 */
	public void connect()
	{
		if (_httpConn != null)
		{
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					int statuscode = -1;

					try
					{
						// The POST body has to be written before connect() and getResponseCode(),
						// which start the exchange.
						if (_method.equals("POST"))
						{
							sendData();
						}

						_httpConn.connect();
						statuscode = _httpConn.getResponseCode();

						InputStream is = new BufferedInputStream(_httpConn.getInputStream());
						try
						{
							// The whole body is decoded at once, so no character is split between reads.
							ByteArrayOutputStream body = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int bytesRead = 0;
							while ((bytesRead = is.read(buffer)) != -1)
							{
								body.write(buffer, 0, bytesRead);
							}

							_resStr = body.toString("utf-8");
						}
						finally
						{
							is.close();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// The catch above swallows every exception, so this callback runs exactly once
					// per connect() that starts a thread.
					notifyStatus(_connId, statuscode);
				}
			});

			thread.start();
		}
	}

	/**
	 * Unlike close(), disconnects on the calling thread and keeps the reference.
	 */
	public void disconnect()
	{
		if (_httpConn != null)
		{
			_httpConn.disconnect();
		}
	}

	/**
	 * Uses the first X509TrustManager from the default factory, which init(null) builds on the
	 * platform's trusted certificate store.
	 */
	class myX509TrustManager implements X509TrustManager
	{
		// Platform trust manager that server certificates are checked against
		private X509TrustManager	mDefault;

		myX509TrustManager()
		{
			try
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager tm : factory.getTrustManagers())
				{
					if (tm instanceof X509TrustManager)
					{
						mDefault = (X509TrustManager) tm;
						break;
					}
				}
			}
			catch (GeneralSecurityException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// If no platform trust manager was found, every server chain is rejected.
			if (mDefault == null)
			{
				throw new CertificateException("No default trust manager");
			}
			mDefault.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return mDefault != null ? mDefault.getAcceptedIssuers() : new X509Certificate[0];
		}
	}

	class myHostnameVerifier implements HostnameVerifier
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			// Returns false when no platform verifier was captured.
			return sDefaultHostnameVerifier != null && sDefaultHostnameVerifier.verify(hostname, session);
		}
	}
}
