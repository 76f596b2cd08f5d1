package com.quanoria.uv;

import rtmp.ArgUtils;

import java.io.Serializable;
import java.util.Locale;

/**
 * Class holding various parts of URL.
 */
public final class UrlInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_HOST = "localhost";
  public static final String DEFAULT_APPLICATION = "";
  public static final String DEFAULT_SCOPE_INSTANCE = "/";
  public static final String DEFAULT_APPLICATION_INSTANCE = "_definst_";

  /**
   * Parses the URL into its parts.
   *
   * @param url a url string to be parsed
   * @param defaultPort port used when the url has no port
   *
   * @return the parsed url
   *
   * @throws IllegalArgumentException if the url has wrong format
   */
  public static UrlInfo parseUrl(String url, int defaultPort) throws IllegalArgumentException
  {
    // The query is split off first, so any '?' ends the path and later index searches never look
    // into the parameters.
    String query = null;
    final int questionMarkPosition = url.indexOf('?');
    if (questionMarkPosition >= 0)
    {
      query = url.substring(questionMarkPosition + 1);
      url = url.substring(0, questionMarkPosition);
    }

    String protocol;
    String host;
    String application;
    String instance = null;
    String scope = null;
    String username = null;
    String password = null;
    int port = defaultPort;

    try
    {
      // With no colon, indexOf gives -1 and substring throws; the catch below turns that into
      // IllegalArgumentException.
      final int colonPosition = url.indexOf(':');
      protocol = url.substring(0, colonPosition);

      int offset = colonPosition + 1;
      // The authority part is read only after "//"; otherwise host stays null and the constructor
      // falls back to DEFAULT_HOST.
      if (url.charAt(offset) == '/' && url.charAt(offset + 1) == '/')
      {
        offset += 2;
        final int pathStartPosition = url.indexOf('/', offset);

        if (pathStartPosition < 0)
        {
          host = url.substring(offset);
        }
        else
        {
          host = url.substring(offset, pathStartPosition);
        }

        // Credentials are taken before the '@'; a second ':' inside the password stays in the
        // password because only the first ':' splits.
        final int authorizationPosition = host.indexOf('@');
        if (authorizationPosition >= 0)
        {
          final String authorization = host.substring(0, authorizationPosition);

          final int passwordPosition = authorization.indexOf(':', 0);
          if (passwordPosition < 0)
          {
            username = authorization;
          }
          else
          {
            username = authorization.substring(0, passwordPosition);
            password = authorization.substring(passwordPosition + 1);
          }

          host = host.substring(authorizationPosition + 1);
          // offset moves past "user:password@" so it points at the host within the full url.
          offset += authorizationPosition + 1;
        }

        // A bracketed IPv6 host keeps its brackets and everything up to ']'; the port, if any, is
        // read later from the url itself.
        if (host.charAt(0) == '[')
        {
          host = host.substring(0, host.indexOf(']') + 1);
        }
        else
        {
          // lastIndexOf is used so only the final ':' marks the port; the port text is left in the
          // url for the step below.
          final int portPosition = host.lastIndexOf(':');
          if (portPosition >= 0)
          {
            host = host.substring(0, portPosition);
          }
        }

        // After this offset sits on the ':' before the port, on the path '/', or at the end of the
        // url.
        offset += host.length();
      }
      else
      {
        host = null;
      }

      // Without a ':' here the port stays defaultPort; a non-numeric port makes parseInt throw and
      // ends in IllegalArgumentException.
      if (offset < url.length() && url.charAt(offset) == ':')
      {
        offset++;

        final int pathStartPosition = url.indexOf('/', offset);
        if (pathStartPosition < 0)
        {
          port = Integer.parseInt(url.substring(offset));
          offset = url.length();
        }
        else
        {
          // The null check on pathStartPosition can never be true here, since this branch runs
          // only when it is not negative.
          port = Integer.parseInt(pathStartPosition < 0 ? url.substring(offset) : url.substring(offset, pathStartPosition));
          offset = pathStartPosition;
        }
      }

      application = url.substring(offset);

      // extract application, instance and scope
      //
      if (application.length() > 0 && application.startsWith("/"))
      {
        final int firstSlashAfterWhatIsSupposedToBeTheApplicationName = application.indexOf('/', 1);
        if (firstSlashAfterWhatIsSupposedToBeTheApplicationName >= 0)
        {
          final String fullApplicationName = application;
          // The application name is the text between the leading slash and the next one; with only
          // one segment, as in "/app", no instance or scope is set.
          application = application.substring(1, firstSlashAfterWhatIsSupposedToBeTheApplicationName);

          final int firstSlashAfterWhatIsSupposedToBeTheInstanceName = fullApplicationName.indexOf('/', firstSlashAfterWhatIsSupposedToBeTheApplicationName + 1);
          if (firstSlashAfterWhatIsSupposedToBeTheInstanceName >= 0)
          {
            instance = fullApplicationName.substring(firstSlashAfterWhatIsSupposedToBeTheApplicationName + 1, firstSlashAfterWhatIsSupposedToBeTheInstanceName);
            // The scope keeps its leading slash, so it can be appended as is when the URL is
            // rebuilt.
            scope = fullApplicationName.substring(firstSlashAfterWhatIsSupposedToBeTheInstanceName);
          }
          else
          {
            // For "/app/inst" the scope becomes "/inst" and instance stays null, so "inst" is held
            // as scope rather than instance.
            scope = fullApplicationName.substring(firstSlashAfterWhatIsSupposedToBeTheApplicationName);
          }
        }
        else
        {
          application = application.substring(1);
        }
      }
    }
    catch (final Exception exception)
    { // out of bound, integer parsing, etc...
      // Any failure while parsing, such as an index out of range or a bad port, is reported as one
      // format error.
      throw new IllegalArgumentException("Parameter 'url' has wrong format. Please use: 'protocol:[//[user:password@]host][:port]/app/[instance[/scope]][?parameters]' format");
    }

    return new UrlInfo(protocol, username, password, host, port, application, instance, scope, query);
  }

  /**
   * The protocol of the URL.
   */
  public final String protocol;
  /**
   * The username of the URL.
   */
  public final String username;
  /**
   * The password of the URL.
   */
  public final String password;
  /**
   * The host of the URL.
   */
  public final String host;
  /**
   * The port of the URL.
   */
  public final int port;
  /**
   * The application name.
   */
  public final String app;
  /**
   * The instance of the application.
   */
  public final String instance;
  /**
   * The scope of the instance.
   */
  public final String scope;
  /**
   * The parameters of the URL.
   */
  public final String parameters;

  /**
   * Constructs new URL info.
   *
   * @param protocol protocol
   * @param host host name
   * @param port port number
   * @param application application name
   */
  public UrlInfo(final String protocol, final String host, final int port, final String application)
  {
    this(protocol, host, port, application, null, null, null);
  }

  /**
   * Constructs new URL info.
   *
   * @param protocol protocol
   * @param host host name
   * @param port port number
   * @param application application name
   * @param instance instance of the application
   * @param scope scope of the instance
   * @param parameters URL parameters, may be <code>null</code>
   */
  public UrlInfo(final String protocol, final String host, final int port, final String application, final String instance, final String scope, final String parameters)
  {
    this(protocol, null, null, host, port, application, instance, scope, parameters);
  }

  /**
   * Constructs new URL info.
   *
   * @param protocol protocol
   * @param username username, may be <code>null</code>
   * @param password password, may be <code>null</code>
   * @param host host name
   * @param port port number
   * @param application application name
   * @param instance instance of the application
   * @param scope scope of the instance
   * @param parameters URL parameters, may be <code>null</code>
   */
  public UrlInfo(final String protocol, final String username, final String password, final String host, final int port, final String application, final String instance, final String scope, final String parameters)
  {
    ArgUtils.checkNotNull("protocol", protocol);
    ArgUtils.checkNotNegative("port", port);
    this.protocol = protocol;
    this.username = username;
    this.password = password;
    // Null or blank parts are replaced by defaults, so host, app, instance and scope are never
    // null after construction.
    this.host = host == null || host.trim().length() == 0 ? DEFAULT_HOST : host;
    this.port = port;
    this.app = application == null || application.trim().length() == 0 ? DEFAULT_APPLICATION : application;
    this.instance = instance == null || instance.trim().length() == 0 ? DEFAULT_APPLICATION_INSTANCE : instance;
    this.scope = scope == null || scope.trim().length() == 0 ? DEFAULT_SCOPE_INSTANCE : scope;
    this.parameters = parameters;
  }

  private String buildUrl(final String username, final String password)
  {
    final StringBuffer sb = new StringBuffer(128);
    sb.append(this.protocol);
    sb.append(":");

    // authority
    //
    sb.append("//");
    // Credentials are written only when both are present; a username with no password is dropped
    // from the text.
    if (username != null && password != null)
    {
      sb.append(username).append(':').append(password).append('@');
    }
    if (this.host != null)
    {
      sb.append(this.host);
    }
    // A port of zero is left out of the text.
    if (this.port > 0)
    {
      sb.append(":").append(this.port);
    }

    // absolute path
    //
    sb.append("/");
    sb.append(this.app);
    // Default instance and scope are left out, so parsing the result gives the same values back.
    if (this.instance != null && !DEFAULT_APPLICATION_INSTANCE.equals(this.instance))
    {
      sb.append("/").append(this.instance);
    }
    if (this.scope != null && !DEFAULT_SCOPE_INSTANCE.equals(this.scope))
    {
      sb.append(this.scope);
    }

    // parameters
    //
    if (this.parameters != null)
    {
      sb.append("?").append(this.parameters);
    }
    return sb.toString();
  }

  public boolean equals(final Object object)
  {
    if (object == null) return false;
    if (object == this) return true;
    if (!(object instanceof UrlInfo)) return false;

    final UrlInfo that = (UrlInfo) object;
    // Every part is compared ignoring case, the password as well; parameters are not compared at
    // all.
    if (!this.protocol.equalsIgnoreCase(that.protocol)) return false;
    if (!this.host.equalsIgnoreCase(that.host)) return false;
    if (this.port != that.port) return false;
    if (!this.app.equalsIgnoreCase(that.app)) return false;
    if (this.instance == null)
    {
      if (that.instance != null) return false;
    }
    else if (!this.instance.equalsIgnoreCase(that.instance)) return false;

    if (this.scope == null)
    {
      if (that.scope != null) return false;
    }
    else if (!this.scope.equalsIgnoreCase(that.scope)) return false;

    if (this.username == null)
    {
      if (that.username != null) return false;
    }
    else if (!this.username.equalsIgnoreCase(that.username)) return false;

    if (this.password == null)
    {
      if (that.password != null) return false;
    }
    else if (!this.password.equalsIgnoreCase(that.password)) return false;

    return true;
  }

  /**
   * Gives the path after the host: app plus non-default instance and scope, then the query.
   * Example: app "live" and instance "a" give "live/a".
   */
  public String getApp()
  {
    final StringBuffer sb = new StringBuffer(128);
    sb.append(this.app);
    if (this.instance != null && !DEFAULT_APPLICATION_INSTANCE.equals(this.instance))
    {
      sb.append("/").append(this.instance);
    }
    if (this.scope != null && !DEFAULT_SCOPE_INSTANCE.equals(this.scope))
    {
      sb.append(this.scope);
    }

    // parameters
    //
    if (this.parameters != null)
    {
      sb.append("?").append(this.parameters);
    }
    return sb.toString();
  }

  /**
   * Returns the URL as string without authorization section (username and password).
   *
   * @return the URL as string without authorization section (username and password)
   */
  public String getUrlWithoutAuthorization()
  {
    return buildUrl(null, null);
  }

  /**
   * Uses only protocol and port, both also checked by equals, so equal objects always get equal
   * hashes.
   */
  public int hashCode()
  {
    // protocol is compared ignoring case in equals
    return this.protocol.toLowerCase(Locale.ROOT).hashCode() + this.port;
  }

  /**
   * Returns the URL as <code>String</code>.
   *
   * @return the URL as <code>String</code>
   */
  public String toString()
  {
    return buildUrl(this.username, this.password);
  }
}
