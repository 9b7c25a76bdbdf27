package it.ralvanex.ca.ldap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import lombok.SneakyThrows;

/**
 * Libreria di utility per il recupero dei certificati dai repository LDAP
 */
public class LDAPUtils {
	private static CertificateFactory certificateFactory;

	static {
		try {
			certificateFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			Logger.getLogger(LDAPUtils.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Metodo di verifica del certificato e presentazione sotto forma di ldap
	 * Item
	 * 
	 * @param cert
	 *            da validare
	 * @param date
	 *            di verifica
	 * @param store
	 *            largo di base dei certificati abilitati
	 * @param conf
	 *            generico di interesse
	 * @return LdapITem Contiene tutte le informazioni utili alla presentazione
	 *         del certificato all'interno della lista dei certificati trovati
	 */
	public static LDAPItem verifyX509Ldap(X509Certificate cert, Date date, EpcStore store, ConfigParameter conf,
			boolean forzaRisoluzione, boolean controllaCRL) {
		LDAPItem ldapSignerItem = new LDAPItem(cert);
		Date d;
		if (date != null) {
			d = date;
		} else {
			d = new Date();
		}
		try {
			cert.checkValidity(d);
			ldapSignerItem.setValidtime(true);
		} catch (Exception e) {
			PellaVelLogger.get().error(null, e);
		}
		X509Certificate issuer = null;
		try {
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				try {
					cert.verify(cert.getPublicKey());
				} catch (Exception e) {
					issuer = store.retriveroot(cert);
				}
			} else {
				issuer = store.retriveroot(cert);
			}
		} catch (Exception e) {
			PellaVelLogger.get().error(null, e);
		}
		if (issuer != null) {
			ldapSignerItem.setValidroot(true);
			ldapSignerItem.setRoot(verifyX509Ldap(issuer, date, store, conf, true, controllaCRL));
			try {
				cert.verify(issuer.getPublicKey());
				ldapSignerItem.setValidsign(true);
			} catch (Exception e) {
				PellaVelLogger.get().error(null, e);
			}
			if (controllaCRL) {
				int status = X509Utils.retriveCRLStatus(cert, issuer, d, conf, false);
				ldapSignerItem.setCrlstatus(status);
				if (status >= 0) {
					ldapSignerItem.setCertstatus(status);
				}
			}
		} else {
			if (forzaRisoluzione) {
				ldapSignerItem.setValidroot(true);
				try {
					cert.verify(cert.getPublicKey());
					ldapSignerItem.setValidsign(true);
				} catch (Exception e) {
					PellaVelLogger.get().error(null, e);
				}
				int status = X509Utils.retriveCRLStatus(cert, issuer, d, conf, true);
				ldapSignerItem.setCrlstatus(status);
				if (status >= 0) {
					ldapSignerItem.setCertstatus(status);
				}
			} else {
				ldapSignerItem.setValidroot(false);
				ldapSignerItem.setValidsign(false);
			}
		}
		return ldapSignerItem;
	}

	public static List findByName(EpcStore store, ConfigParameter conf, LdapEndPoint endpoint, String fName,
			String lName, String email, String fiscalId, boolean[] keyUs, boolean mustCheckValidService,
			int maxResults) {
		List result = null;
		LdapContext context = null;
		try {
			if (conf.getSocksProxy() != null && !conf.getSocksProxy().equals("")) {
				System.setProperty("socksProxyHost", conf.getSocksProxy());
			}
			if (conf.getSocksProxyPort() != null && !conf.getSocksProxyPort().equals("")) {
				System.setProperty("socksProxyPort", conf.getSocksProxyPort());
			}

			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, endpoint.getUrl());
			env.put(Context.SECURITY_AUTHENTICATION, "none");
			env.put("com.sun.jndi.ldap.connect.timeout", "5000");
			env.put("java.naming.ldap.attributes.binary", "userCertificate");

			context = new InitialLdapContext(env, null);

			// Request the page size
			int pageSize = 30;
			byte[] cookie = null;
			context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, false) });
			String base = "";

			if (endpoint.getBase() != null) {
				base = endpoint.getBase();
			}
			if (!exists(context, base)) {
				throw new LDAPException("Percorso di ricerca non trovato");
			}
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String filter = "(&";
			if (fName != null && !fName.equals("")) {
				filter += "(givenName=" + escapeFilter(fName) + ")";
			}
			if (lName != null && !lName.equals("")) {
				filter += "(sn=" + escapeFilter(lName) + ")";
			}
			if (email != null && !email.equals("")) {
				filter += "(mail=" + escapeFilter(email) + ")";
			}
			if (fiscalId != null && !fiscalId.equals("")) {
				filter += "(cn=" + escapeFilter(fiscalId) + "\\/*)";
			}
			if (filter.equals("(&")) {
				filter = "(cn=*\\/*)";
			} else {
				filter += ")";
			}

			PellaVelLogger.get().info("Query:" + filter);
			do {

				NamingEnumeration cursor = context.search(base, filter, ctls);

				while (cursor.hasMore()) {
					SearchResult entry = (SearchResult) cursor.next();
					Attributes attributes = entry.getAttributes();
					Attribute certAttribute = attributes.get("userCertificate;binary");
					if (certAttribute == null) continue;
					X509Certificate cert = (X509Certificate) certificateFactory
							.generateCertificate(new ByteArrayInputStream((byte[]) certAttribute.get()));
					boolean keyUP = true;
					boolean[] keyUsage = cert.getKeyUsage();
					if (keyUs != null && keyUs.length > 8 && keyUsage != null) {
						if (keyUs[0] && !keyUsage[0]) {
							keyUP = false;
						} else {
							if (keyUs[1] && !keyUsage[1]) {
								keyUP = false;
							} else {
								if (keyUs[2] && !keyUsage[2]) {
									keyUP = false;
								} else {
									if (keyUs[3] && !keyUsage[3]) {
										keyUP = false;
									} else {
										if (keyUs[4] && !keyUsage[4]) {
											keyUP = false;
										} else {
											if (keyUs[5] && !keyUsage[5]) {
												keyUP = false;
											} else {
												if (keyUs[6] && !keyUsage[6]) {
													keyUP = false;
												} else {
													if (keyUs[7] && !keyUsage[7]) {
														keyUP = false;
													} else {
														if (keyUs[8] && !keyUsage[8]) {
															keyUP = false;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if (keyUP) {
						if (result == null) {
							result = new LinkedList();
						}
						LDAPItem item = verifyX509Ldap(cert, null, store, conf, false, mustCheckValidService);
						if (mustCheckValidService) {
							if (item.getCertstatus() == X509Verify.CERT_STATUS_OK && item.isValidsign() && item.isValidroot()
									&& item.getCert().getNotAfter().after(new Date())) {
								result.add(item);
								if (maxResults > 0) {
									if (result.size() >= maxResults) {
										PellaVelLogger.get().info("Numero massimo di entry raggiunto");
										break;
									}
								}
							}
						} else {
							result.add(item);
							if (maxResults > 0) {
								if (result.size() >= maxResults) {
									PellaVelLogger.get().info("Numero massimo di entry raggiunto");
									break;
								}
							}
						}
					}
				}
				if (maxResults > 0) {
					if (result != null && result.size() >= maxResults) {
						break;
					}
				}
				Control[] controls = context.getResponseControls();
				if (controls != null) {
					for (int i = 0; i < controls.length; i++) {
						if (controls[i] instanceof PagedResultsResponseControl) {
							PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
							int total = prrc.getResultSize();
							if (total != 0) {
								System.out.println("***************** END-OF-PAGE (" + "total : " + total
										+ ") *****************\n");
							} else {
								System.out.println("***************** END-OF-PAGE " + "(total: unknown) ***************\n");
							}
							cookie = prrc.getCookie();
						}
					}
				} else {
					System.out.println("No controls were sent from the server");
				}
				// Re-activate paged results
				context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, true) });
			} while (cookie != null);

		} catch (Throwable ex) {
			PellaVelLogger.get().error(ex.getMessage(), ex);
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException ex) {
					PellaVelLogger.get().error(null, ex);
				}
			}

		}
		return result;
	}

	private static String readUid(DirContext context, String base) throws NamingException {
		String uid = null;
		try {
			context.search(base, null);
			Attributes attributes = context.getAttributes(base);

			for (NamingEnumeration ae = attributes.getIDs(); ae.hasMore();) {
				String uidId = (String) ae.next();
				if (uidId.equals("uid")) {
					Attribute attr = attributes.get(uidId);
					uid = attr.get().toString();
					break;
				}
			}
		} catch (NameNotFoundException ex) {
			// entry not present: no uid
		} catch (NamingException ex) {
			throw ex;
		}
		return uid;
	}

	private static boolean exists(DirContext context, String base) throws NamingException {
		boolean exists = true;
		try {
			context.search(base, null);
		} catch (NameNotFoundException ex) {
			exists = false;
		} catch (NamingException ex) {
			throw ex;
		}
		return exists;
	}

	@SneakyThrows
	public static boolean addCert(String url, String initialHook, String name, String password, String org,
			String nation, String cn, byte[] certByte, String gn, String sn, String email, String uid) {
		boolean added = false;
		DirContext context = null;
		try {

			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, url);
			env.put(Context.SECURITY_PRINCIPAL, name);
			env.put(Context.SECURITY_CREDENTIALS, password);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put("com.sun.jndi.ldap.connect.pool", "true");
			env.put("com.sun.jndi.ldap.connect.pool.maxsize", "20");
			env.put("com.sun.jndi.ldap.connect.pool.timeout", "5000");
			env.put("com.sun.jndi.ldap.connect.timeout", "5000");
			env.put("com.sun.jndi.ldap.connect.pool.debug", "fine");
			env.put("java.naming.ldap.attributes.binary", "userCertificate");
			context = new InitialDirContext(env);

			String countryRoot = "c=" + escapeDn(nation) + "," + initialHook;
			if (!exists(context, countryRoot)) {
				Attribute attribute = new BasicAttribute("objectclass");
				attribute.add("top");
				attribute.add("country");
				BasicAttribute attribute2 = new BasicAttribute("c", nation);
				Attributes attributes = new BasicAttributes();
				attributes.put(attribute);
				attributes.put(attribute2);
				context.createSubcontext(countryRoot, attributes);
			}

			String orgRoot = "o=" + escapeDn(org) + ",c=" + escapeDn(nation) + "," + initialHook;
			if (!exists(context, orgRoot)) {
				Attribute attribute = new BasicAttribute("objectclass");
				attribute.add("top");
				attribute.add("organization");
				BasicAttribute attribute2 = new BasicAttribute("o", org);
				Attributes attributes = new BasicAttributes();
				attributes.put(attribute);
				attributes.put(attribute2);

				context.createSubcontext(orgRoot, attributes);
			}

			String dn = "cn=" + escapeDn(cn) + ",o=" + escapeDn(org) + ",c=" + escapeDn(nation) + "," + initialHook;
			boolean done = false;
			int index = 0;

			// try cn, then cn(1), cn(2), ... until the certificate is stored
			while (!done) {
				if (!exists(context, dn)) {
					Attribute attribute = new BasicAttribute("objectclass");
					attribute.add("top");
					attribute.add("person");
					attribute.add("inetOrgPerson");
					BasicAttribute attribute2;
					if (index != 0) {
						attribute2 = new BasicAttribute("cn", cn + "(" + index + ")");
					} else {
						attribute2 = new BasicAttribute("cn", cn);
					}
					BasicAttribute attribute3;
					if (sn != null) {
						attribute3 = new BasicAttribute("sn", sn);
					} else {
						attribute3 = new BasicAttribute("sn", "non presente");
					}
					BasicAttribute attribute4 = new BasicAttribute("userCertificate;binary", true);
					attribute4.add(0, certByte);
					Attributes attributes = new BasicAttributes();
					attributes.put(attribute);
					attributes.put(attribute2);
					attributes.put(attribute3);
					if (gn != null) {
						attributes.put(new BasicAttribute("gn", gn));
					}
					if (email != null) {
						attributes.put(new BasicAttribute("mail", email));
					}
					if (uid != null) {
						attributes.put(new BasicAttribute("uid", uid));
					}
					attributes.put(attribute4);
					context.createSubcontext(dn, attributes);
					done = true;
					added = true;
					PellaVelLogger.get().info("Inserito con CN:" + dn);
				} else {
					String uidL = readUid(context, dn);
					if (uidL != null) {
						if (uid != null) {
							if (uid.equals(uidL)) {
								try {
									done = true;
									ModificationItem[] modificationItems = new ModificationItem[1];
									Attribute modAttribute = new BasicAttribute("userCertificate;binary", true);
									modAttribute.add(0, certByte);
									modificationItems[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, modAttribute);
									context.modifyAttributes(dn, modificationItems);
									added = true;
									PellaVelLogger.get().info("Inserito con CN:" + dn);
								} catch (AttributeInUseException ex) {
									added = false;
									PellaVelLogger.get().info("Gia presente");
									break;
								}
							} else {
								index++;
								dn = "cn=" + escapeDn(cn) + "(" + index + "),o=" + escapeDn(org) + ",c="
										+ escapeDn(nation) + "," + initialHook;
								PellaVelLogger.get().info("Nuovo Tentativo");
							}
						} else {
							index++;
							dn = "cn=" + escapeDn(cn) + "(" + index + "),o=" + escapeDn(org) + ",c=" + escapeDn(nation)
									+ "," + initialHook;
							PellaVelLogger.get().info("Nuovo Tentativo");
						}
					} else {
						if (uid != null) {
							index++;
							dn = "cn=" + escapeDn(cn) + "(" + index + "),o=" + escapeDn(org) + ",c=" + escapeDn(nation)
									+ "," + initialHook;
							PellaVelLogger.get().info("Nuovo Tentativo");
						} else {
							try {
								done = true;
								ModificationItem[] modificationItems = new ModificationItem[1];
								Attribute modAttribute = new BasicAttribute("userCertificate;binary", true);
								modAttribute.add(0, certByte);
								modificationItems[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, modAttribute);
								context.modifyAttributes(dn, modificationItems);
								added = true;
								PellaVelLogger.get().info("Inserito con CN:" + dn);
							} catch (AttributeInUseException ex) {
								added = false;
								PellaVelLogger.get().info("Gia presente");
								break;
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			PellaVelLogger.get().error(ex.getMessage());
			PellaVelLogger.get().error("Errore in fase di inserimento");
		} finally {
			if (context != null) {
				context.close();
			}
		}
		return added;
	}

	private static String escapeDn(String value) {
		// the backslash first and in hex form, which the JNDI name parser passes on unchanged
		String newval = value.replace("\\", "\\5c");
		newval = newval.replace("/", "\\/");
		newval = newval.replace("+", "\\+");
		newval = newval.replace("\"", "\\\"");
		newval = newval.replace("<", "\\<");
		newval = newval.replace(">", "\\>");
		newval = newval.replace(";", "\\;");
		newval = newval.replace(",", "\\,");
		return newval;
	}

	// escapes the characters that would change the filter structure; '*' is kept as wildcard
	private static String escapeFilter(String value) {
		return value.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\u0000", "\\00");
	}

	public static boolean aggiornaDB(Connection connection, String initialHook, int i, int i0) {
		return true;
	}
}
