/*
 * Builds the application's service graph once at startup and holds it as a set of read-only
 * properties that the route modules read from. The companion's create makes each store and
 * repository a single time, opens the master key ring, and then builds the vault, machine, backup,
 * geoip, update, relay and TLS services on top of them. The same store instances and the same
 * clock lambda go to every service that takes them, so those services share state through the
 * stores. Some choices are fixed during create, such as whether the geoip scheduler starts and
 * whether a certificate exists, while values behind lambdas are read again on each call. The class
 * itself adds only two derived values: the running version and whether the install is supervised.
 */
package com.brinoza.burrow.platform

import com.brinoza.burrow.access.auth.RelayFallbackPublisher
import com.brinoza.burrow.access.auth.AuthSession
import com.brinoza.burrow.access.auth.BurrowGateClient
import com.brinoza.burrow.access.auth.ExpiringLookupCache
import com.brinoza.burrow.access.auth.OriginRefresher
import com.brinoza.burrow.access.auth.PrincipalResolver
import com.brinoza.burrow.access.auth.RelayCertificateManager
import com.brinoza.burrow.access.auth.RelayTlsTerminator
import com.brinoza.burrow.access.handoff.HandoffTokens
import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.access.persistence.BurrowIdentityRepository
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.persistence.ExposedAuditStore
import com.brinoza.burrow.backups.application.BackupRestorer
import com.brinoza.burrow.backups.application.BackupRunner
import com.brinoza.burrow.backups.application.BackupScheduler
import com.brinoza.burrow.backups.application.BackupStore
import com.brinoza.burrow.backups.application.RestoreStaging
import com.brinoza.burrow.backups.model.BackupPolicyProvider
import com.brinoza.burrow.backups.persistence.BackupConfigStore
import com.brinoza.burrow.geoip.persistence.GeoipLicenceStore
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.BootstrapTokenStore
import com.brinoza.burrow.machines.access.IpAccessPolicy
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineIpAllowlist
import com.brinoza.burrow.machines.access.MachineRepository
import com.brinoza.burrow.machines.auth.RequestAuthenticator
import com.brinoza.burrow.machines.auth.RequestVerifier
import com.brinoza.burrow.machines.catalog.MachineTokenRevealer
import com.brinoza.burrow.machines.catalog.BootstrapTokenRevealer
import com.brinoza.burrow.machines.catalog.MachineEnrollment
import com.brinoza.burrow.machines.catalog.MachineTokenEnrollment
import com.brinoza.burrow.machines.catalog.MachineExpiry
import com.brinoza.burrow.machines.catalog.MachineRenamer
import com.brinoza.burrow.machines.catalog.MachineApprover
import com.brinoza.burrow.machines.catalog.ProjectCategoryLister
import com.brinoza.burrow.machines.catalog.ProjectPathLister
import com.brinoza.burrow.machines.catalog.MachineDeleter
import com.brinoza.burrow.machines.catalog.MachineTokenRevoker
import com.brinoza.burrow.machines.catalog.BootstrapTokenIssuer
import com.brinoza.burrow.machines.catalog.MachineTokenIssuer
import com.brinoza.burrow.machines.catalog.BootstrapTokenRevoker
import com.brinoza.burrow.machines.catalog.MachineStateSetter
import com.brinoza.burrow.machines.persistence.ExposedMachineGrantStore
import com.brinoza.burrow.machines.persistence.ExposedMachineStore
import com.brinoza.burrow.machines.persistence.MachineIpAllowlistStore
import com.brinoza.burrow.machines.persistence.MachineNonceStore
import com.brinoza.burrow.machines.persistence.MachineTokenRepository
import com.brinoza.burrow.machines.persistence.SqlBootstrapTokenStore
import com.brinoza.burrow.note.model.NoteStore
import com.brinoza.burrow.note.persistence.ExposedNoteRepository
import com.brinoza.burrow.platform.acme.AcmeCertificateIssuer
import com.brinoza.burrow.platform.acme.ChallengeStore
import com.brinoza.burrow.platform.core.AppConfig
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.platform.core.SettingsStore
import com.brinoza.burrow.platform.network.LocalAddressResolver
import com.brinoza.burrow.platform.network.LocalNetworkPolicy
import com.brinoza.burrow.platform.persistence.ExposedSettingsStore
import com.brinoza.burrow.platform.tls.TlsCertificate
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.persistence.ExposedEnvironmentRepository
import com.brinoza.burrow.secrets.persistence.ExposedProjectRepository
import com.brinoza.burrow.secrets.persistence.ExposedSecretRepository
import com.brinoza.burrow.secrets.persistence.SecretValueRewrapper
import com.brinoza.burrow.secrets.vault.EnvironmentCreator
import com.brinoza.burrow.secrets.vault.EnvironmentDeleter
import com.brinoza.burrow.secrets.vault.EnvironmentRenamer
import com.brinoza.burrow.secrets.vault.EnvironmentSecretRemover
import com.brinoza.burrow.secrets.vault.KeyRotator
import com.brinoza.burrow.secrets.vault.MachineSecretLookup
import com.brinoza.burrow.secrets.vault.ProjectCreator
import com.brinoza.burrow.secrets.vault.ProjectRemover
import com.brinoza.burrow.secrets.vault.ProjectRenamer
import com.brinoza.burrow.secrets.vault.ProjectReorderer
import com.brinoza.burrow.secrets.vault.ResourceRenamer
import com.brinoza.burrow.secrets.vault.SecretCreator
import com.brinoza.burrow.secrets.vault.SecretLister
import com.brinoza.burrow.secrets.vault.SecretLookup
import com.brinoza.burrow.secrets.vault.SecretReorderer
import com.brinoza.burrow.secrets.vault.SecretReverter
import com.brinoza.burrow.secrets.vault.SecretSetter
import com.brinoza.burrow.secrets.vault.SecretWriter
import com.brinoza.burrow.update.AutoUpdateScheduler
import com.brinoza.burrow.update.AutoUpdateWatcher
import com.brinoza.burrow.update.SignatureVerifier
import com.brinoza.burrow.update.UpdateChecker
import com.brinoza.burrow.update.UpdateClient
import com.brinoza.burrow.update.UpdateInstaller
import com.brinoza.deploy.receiver.CrashLoopGuard
import com.brinoza.deploy.receiver.JarUpdater
import com.brinoza.geoip.GeoIpUpdater
import com.brinoza.geoip.GeoipScheduler
import com.brinoza.geoip.HttpClientFactory

import java.io.File
import java.net.URI
import java.sql.Connection

/**
 * The wired service graph shared by the route modules.
 */
class AppServices(
    val projectCreator: ProjectCreator,
    val environmentCreator: EnvironmentCreator,
    val projectRenamer: ProjectRenamer,
    val projectReorderer: ProjectReorderer,
    val environmentRenamer: EnvironmentRenamer,
    val environmentDeleter: EnvironmentDeleter,
    val projectRemover: ProjectRemover,
    val secretSetter: SecretSetter,
    val secretCreator: SecretCreator,
    val secretWriter: SecretWriter,
    val secretLookup: SecretLookup,
    val secretLister: SecretLister,
    val secretReorderer: SecretReorderer,
    val environmentSecretRemover: EnvironmentSecretRemover,
    val secretReverter: SecretReverter,
    val resourceRenamer: ResourceRenamer,
    val auditLog: AuditLog,
    val handoffTokens: HandoffTokens,
    val accessStore: AccessStore,
    val settingsStore: SettingsStore,
    val noteStore: NoteStore,
    val geoipLicenceStore: GeoipLicenceStore,
    val httpClientFactory: HttpClientFactory,
    val geoIpUpdater: GeoIpUpdater,
    val geoipScheduler: GeoipScheduler,
    val masterKeyRing: MasterKeyRing,
    val keyRotator: KeyRotator,
    val projectRepository: ProjectRepository,
    val environmentRepository: EnvironmentRepository,
    val secretRepository: SecretRepository,
    val machineRepository: MachineRepository,
    val bootstrapTokenStore: BootstrapTokenStore,
    val accessPolicy: AccessPolicy,
    val bootstrapTokenIssuer: BootstrapTokenIssuer,
    val bootstrapTokenRevealer: BootstrapTokenRevealer,
    val bootstrapTokenRevoker: BootstrapTokenRevoker,
    val machineTokenStore: MachineTokenStore,
    val machineTokenIssuer: MachineTokenIssuer,
    val machineTokenRevealer: MachineTokenRevealer,
    val machineTokenRevoker: MachineTokenRevoker,
    val machineExpiry: MachineExpiry,
    val machineEnrollment: MachineEnrollment,
    val machineDeleter: MachineDeleter,
    val machineApprover: MachineApprover,
    val machineRenamer: MachineRenamer,
    val machineStateSetter: MachineStateSetter,
    val requestAuthenticator: RequestAuthenticator,
    /** The per-machine IP allow-list store. */
    val machineIpAllowlist: MachineIpAllowlist,
    val backupPolicyProvider: BackupPolicyProvider,
    val backupStore: BackupStore,
    val backupScheduler: BackupScheduler,
    val backupRestorer: BackupRestorer,
    val restoreStaging: RestoreStaging,
    val machineSecretLookup: MachineSecretLookup,
    val projectCategoryLister: ProjectCategoryLister,
    val projectPathLister: ProjectPathLister,
    val burrowGateClient: BurrowGateClient,
    val principalResolver: PrincipalResolver,
    val expiringLookupCache: ExpiringLookupCache,
    val originRefresher: OriginRefresher,
    val authSession: AuthSession?,
    val relayFallbackPublisher: RelayFallbackPublisher?,
    val port: Int,
    /** Host of the relay URL, or null when it cannot be parsed or has no dot. */
    val relayDomain: String?,
    val tlsCertificate: TlsCertificate?,
    val challengeStore: ChallengeStore,
    val acmeCertificateIssuer: AcmeCertificateIssuer?,
    val dataDir: String,
    /** The plain HTTP port beside the TLS one (`BURROW_HTTP_PORT`), which ACME's HTTP-01 challenge needs. */
    val httpPort: Int?,
    val localNetworkPolicy: LocalNetworkPolicy,
    val gateUrl: String,
    val production: Boolean,
    val updateClient: UpdateClient,
    val signatureVerifier: SignatureVerifier,
    val updateInstaller: UpdateInstaller,
    val updateChecker: UpdateChecker,
    val autoUpdateScheduler: AutoUpdateScheduler,
    val autoUpdateWatcher: AutoUpdateWatcher,
    val jarUpdater: JarUpdater,
    val crashLoopGuard: CrashLoopGuard,
    private val jarPath: String,
) {
    /** Build-time version stamp, read once at construction. */
    private val cachedVersion: String? = readVersion()

    /**
     * This burrow's version: the build-time stamp, else the version the
     * [jarUpdater] reports, else `dev`.
     */
    val version: String
        get() = cachedVersion
            ?: jarUpdater.readVersion()
            ?: "dev"

    /** Whether the jar at [jarPath] exists and the process runs supervised. */
    val isInstalled: Boolean
        get() = File(jarPath).exists() && RestartScheduler.isSupervised()

    // readVersion lives in the companion because it is needed in two places: the instance
    // initialiser for cachedVersion, and create, which calls it for the BackupRunner before any
    // AppServices instance exists.
    companion object {
        /**
         * Reads the version the jar was built from: the manifest's implementation
         * version, else `/burrow-version.txt`. Null when neither is present or
         * both are blank.
         */
        private fun readVersion(): String? =
            AppServices::class.java.`package`
                ?.implementationVersion
                ?.ifBlank { null }
                ?: AppServices::class.java.getResource("/burrow-version.txt")?.readText()?.trim()?.ifBlank { null }

        /** Host part of [url], or null when it cannot be parsed or contains no dot. */
        private fun extractHost(url: String): String? {
            // URI throws on malformed input, and its host is null when there is no server
            // authority. runCatching folds both cases into null, so a bad relay URL never stops
            // startup.
            val host = runCatching { URI(url).host }.getOrNull()
            // Only the dot is checked, so a bare host such as localhost becomes null, while a
            // dotted name passes through unchanged. A dotted numeric host would also pass, and the
            // result is used as given by both OriginRefresher and relayDomain.
            return host?.takeIf { it.contains('.') }
        }

        /**
         * Builds the service graph from [config]. [handover] is handed
         * to the [JarUpdater]; the two connection suppliers feed the backup runner
         * and the restorer.
         */
        fun create(
            config: AppConfig,
            crashLoopGuard: CrashLoopGuard,
            handover: () -> Boolean = { true },
            backupSourceDb: () -> Connection = { error("no database connection for backups") },
            restoreSuperuserDb: () -> Connection = { error("no superuser connection for restore") },
        ): AppServices {
            // The time is passed as a lambda so that each service reads the time when it runs, not
            // when it is wired. Every service built below that takes a clock gets this same
            // instance.
            val clock: () -> Long = { System.currentTimeMillis() }

            // Each repository and store is created once here, and the same object goes to every
            // consumer below. For example, projectRepo reaches nearly every vault, machine and
            // lister service, as well as being exposed as projectRepository.
            val projectRepo = ExposedProjectRepository()
            val environmentRepo = ExposedEnvironmentRepository()
            val secretRepo = ExposedSecretRepository()
            // The same machine store backs enrollment, deletion, approval, renaming, expiry, state
            // changes and request authentication, and it is exposed as machineRepository.
            val machineStore = ExposedMachineStore()
            // bootstrapTokens has two roles: it is the token store for the issuer, revealer,
            // revoker and enrollment, and it is one of the encrypted stores that KeyRotator
            // re-wraps.
            val bootstrapTokens = SqlBootstrapTokenStore()
            // machineGrants is exposed as accessPolicy, and it is also what the project remover,
            // machine deleter, expiry, secret lookup and listers consult. A grant change is
            // therefore seen by all of them.
            val machineGrants = ExposedMachineGrantStore()
            // Like bootstrapTokens, machineTokens is both a working token store and an entry in
            // KeyRotator's rewrap list.
            val machineTokens = MachineTokenRepository()
            // identityRepo is exposed as accessStore, and it is also the identity source for
            // PrincipalResolver, ExpiringLookupCache, OriginRefresher, AuthSession and
            // RelayFallbackPublisher.
            val identityRepo = BurrowIdentityRepository()
            // The settings store is built this early because create reads its settings right away,
            // for the local-network flag and, when TLS is on, the certificate's custom domain.
            val settingsStore = ExposedSettingsStore()
            // This one instance is exposed as machineIpAllowlist and is also given to the
            // IpAccessPolicy inside RequestAuthenticator. Allow-list edits made through routes
            // therefore reach request checks.
            val machineIpAllowlistStore = MachineIpAllowlistStore()
            // The local-network restriction as stored in the settings.
            val localNetworkPolicy = LocalNetworkPolicy(settingsStore.settings.restrictToLocalNetwork)

            // The key ring is opened before any encrypted store because GeoipLicenceStore,
            // BackupConfigStore and KeyRotator take it as a constructor argument, and the secret
            // and token services take it under the alias keyRing.
            val masterKeyRing = MasterKeyRing.open(config.masterKey, config.dir)
            // Besides holding the licence, this store is queried during create itself, through
            // loadSettings and listDatabases, to decide whether the geoip scheduler starts. It is
            // also one of the stores KeyRotator re-wraps.
            val geoipLicenceStore = GeoipLicenceStore(masterKeyRing)
            // One factory is shared by the updater, the scheduler and the audit log's lookup
            // lambda.
            val httpClientFactory = HttpClientFactory(config.dir)
            // The updater works under config.dir and downloads from config.geoipDownloadBase, and
            // it receives the licence store for its settings.
            val geoIpUpdater = GeoIpUpdater(
                config.dir, geoipLicenceStore, httpClientFactory, "ratel-burrow", config.geoipDownloadBase,
            )
            // The scheduler is always built and exposed, even when geoip is disabled; only its
            // start below is conditional.
            val geoipScheduler = GeoipScheduler(geoIpUpdater, httpClientFactory, clock)
            // When geoip is enabled, start the daily update (which opens the lookups) from the newest
            // installed database timestamp.
            if (geoipLicenceStore.loadSettings().enabled) {
                // maxOfOrNull gives null when no database is installed, and then the scheduler is
                // left stopped.
                val maxSeat = geoipLicenceStore.listDatabases().maxOfOrNull { it.installedAt }
                // The newest installedAt value seeds the schedule. With two databases installed at
                // 100 and 250, the scheduler starts from 250. With none installed, maxSeat is null
                // and start is never called.
                if (maxSeat != null) geoipScheduler.start(maxSeat)
            }

            // The audit store gets the clock and a lookup that defers to httpClientFactory.lookup.
            // The lookup runs only when the audit store calls it, not during wiring.
            val auditLog = ExposedAuditStore(clock) { id -> httpClientFactory.lookup(id) }
            // backupConfigStore has three roles: it is in KeyRotator's rewrap list, it is the
            // config source for the runner and the scheduler, and it is exposed as
            // backupPolicyProvider.
            val backupConfigStore = BackupConfigStore(masterKeyRing)
            // The encrypted stores KeyRotator re-wraps on a key rotation.
            val keyRotator = KeyRotator(
                masterKeyRing,
                listOf(
                    SecretValueRewrapper(),
                    backupConfigStore,
                    geoipLicenceStore,
                    bootstrapTokens,
                    machineTokens,
                ),
                auditLog,
            )

            // The backups directory sits under the data directory. The runner writes through this
            // instance, and the same instance is exposed as backupStore.
            val backupStore = BackupStore(File(config.dir, "backups"))
            // keyRing is the same object as masterKeyRing. Every service built after this line
            // receives it under this name.
            val keyRing = masterKeyRing
            // The runner is given lambdas rather than values. Key export and the ring's read lock
            // are taken at backup time, and backupSourceDb is only invoked when a backup runs. The
            // default backupSourceDb therefore fails a backup, not startup. The version comes from
            // readVersion with a dev fallback, which skips the jarUpdater step that the instance's
            // version getter has.
            val backupRunner = BackupRunner(
                backupConfigStore,
                backupStore,
                backupSourceDb,
                { keyRing.exportKeys() },
                { task -> keyRing.withReadLock(task) },
                readVersion() ?: "dev",
                auditLog,
                File(config.dir),
                clock,
            )
            // The scheduler shares backupConfigStore and the clock with the runner it triggers.
            val backupScheduler = BackupScheduler(backupConfigStore, backupRunner, clock)

            // The issuer and the revealer use the same store, key ring, audit log and clock, so
            // tokens issued here can be revealed by the revealer.
            val bootstrapTokenIssuer = BootstrapTokenIssuer(bootstrapTokens, keyRing, auditLog, clock)
            val bootstrapTokenRevealer = BootstrapTokenRevealer(bootstrapTokens, keyRing, auditLog, clock)
            // MachineTokenEnrollment is built first because MachineEnrollment takes it as its last
            // argument. It is used only inside MachineEnrollment and is not exposed on its own.
            val machineTokenEnrollment = MachineTokenEnrollment(machineStore, machineTokens, machineGrants, auditLog, clock)
            // Enrollment reads settingsStore, so it sees the current settings when it runs rather
            // than a copy taken at startup.
            val machineEnrollment = MachineEnrollment(machineStore, bootstrapTokens, settingsStore, auditLog, clock, machineTokenEnrollment)
            // Deleting a machine touches both the machine store and the grant store, which is why
            // both are passed.
            val machineDeleter = MachineDeleter(machineStore, machineGrants, auditLog)
            // Approval needs only the machine store and the audit log, with no clock.
            val machineApprover = MachineApprover(machineStore, auditLog)
            // Renaming follows the same pattern as approval and shares the same machine store
            // instance.
            val machineRenamer = MachineRenamer(machineStore, auditLog)
            // Revocation takes no key ring and no clock, unlike the issuer and the revealer above.
            val bootstrapTokenRevoker = BootstrapTokenRevoker(bootstrapTokens, auditLog)

            // The nonce store's window is taken from RequestVerifier's own constant, so the two
            // cannot drift apart when that constant changes.
            val nonceStore = MachineNonceStore(replayWindowMillis = RequestVerifier.REPLAY_WINDOW_MILLIS)

            // One gate client is shared by PrincipalResolver, ExpiringLookupCache, OriginRefresher
            // and RelayFallbackPublisher.
            val gateClient = BurrowGateClient(config.gateUrl)
            // The path is made absolute so it does not depend on the process's working directory.
            val versionFile = File(config.dir, "current-version").absolutePath
            // The handover lambda from create is passed through unchanged, and its default returns
            // true. The same JarUpdater is later used by UpdateInstaller and by the instance's
            // version getter.
            val jarUpdater = JarUpdater(
                config.jarPath,
                versionFile,
                "com.brinoza.burrow.ApplicationKt",
                handover,
                true,
            )
            // The update chain is built in dependency order. The client feeds the installer
            // together with the signature verifier and the jar updater, and the installer feeds
            // both the checker and the scheduler.
            val updateClient = UpdateClient(config.releaseManifestUrl, "ratel-burrow")
            // The verifier is built from config.updatePublicKey and is shared with the installer,
            // and it is also exposed directly.
            val signatureVerifier = SignatureVerifier.forDeployment(config.updatePublicKey)
            // The installer gets config.jarPath, the same path the jar updater and isInstalled
            // use.
            val updateInstaller = UpdateInstaller(updateClient, signatureVerifier, jarUpdater, config.jarPath)
            // The checker wraps the same installer the scheduler uses. Manual and automatic
            // updates therefore go through one installer.
            val updateChecker = UpdateChecker(updateInstaller)
            // config.updatePollIntervalMs() is read here and again for AutoUpdateWatcher, so both
            // get the interval from the same config call.
            val autoUpdateScheduler = AutoUpdateScheduler(updateInstaller, config.updatePollIntervalMs())

            // A certificate exists only when this burrow terminates TLS. When it is null,
            // acmeCertificateIssuer is null too and RelayTlsTerminator is told no certificate is
            // present.
            val tlsCertificate = if (config.tlsEnabled) {
                // The custom domain and the local address are read once at this point. A later
                // change to the custom domain setting does not reach this certificate.
                TlsCertificate.forDeployment(
                    config.dir, settingsStore.settings.customDomain, LocalAddressResolver.localAddress,
                )
            } else {
                // With TLS disabled there is no certificate, so acmeCertificateIssuer is null too
                // and RelayTlsTerminator is told no certificate is present.
                null
            }
            // The challenge store is created whether or not TLS is on, so challengeStore is never
            // null even when there is no issuer to fill it.
            val challengeStore = ChallengeStore()
            // The issuer runs against staging whenever config.production is false, and it uses
            // config.acmeDirectory as its directory URL.
            val acmeCertificateIssuer = tlsCertificate?.let {
                AcmeCertificateIssuer(config.dir, challengeStore, staging = !config.production, directoryUrl = config.acmeDirectory)
            }
            // The second argument is true exactly when tlsCertificate is non-null.
            val relayTls = RelayTlsTerminator(config.listenPort, tlsCertificate != null)

            // Settings read through a lambda, such as OriginRefresher's baseDomain, are read again
            // on each call. The certificate's custom domain and the local-network flag were read once
            // above, so later settings changes do not reach them. authSession and relayFallbackPublisher are
            // nullable in the class but always set here.
            return AppServices(
                projectCreator = ProjectCreator(projectRepo, environmentRepo, auditLog, clock),
                environmentCreator = EnvironmentCreator(projectRepo, environmentRepo, auditLog, clock),
                projectRenamer = ProjectRenamer(projectRepo, auditLog),
                projectReorderer = ProjectReorderer(projectRepo, auditLog),
                environmentRenamer = EnvironmentRenamer(projectRepo, environmentRepo, auditLog),
                environmentDeleter = EnvironmentDeleter(projectRepo, environmentRepo, auditLog),
                projectRemover = ProjectRemover(projectRepo, machineGrants, machineTokens, auditLog),
                secretSetter = SecretSetter(projectRepo, environmentRepo, secretRepo, keyRing, auditLog, clock),
                secretCreator = SecretCreator(projectRepo, environmentRepo, secretRepo, keyRing, auditLog, clock),
                secretWriter = SecretWriter(projectRepo, environmentRepo, secretRepo, keyRing, auditLog, clock),
                secretLookup = SecretLookup(projectRepo, environmentRepo, secretRepo, keyRing, auditLog),
                secretLister = SecretLister(projectRepo, environmentRepo, secretRepo, auditLog),
                secretReorderer = SecretReorderer(projectRepo, environmentRepo, secretRepo, auditLog),
                environmentSecretRemover = EnvironmentSecretRemover(projectRepo, environmentRepo, secretRepo, auditLog),
                secretReverter = SecretReverter(projectRepo, environmentRepo, secretRepo, keyRing, auditLog, clock),
                resourceRenamer = ResourceRenamer(projectRepo, secretRepo, auditLog),
                auditLog = auditLog,
                handoffTokens = HandoffTokens(config.gateUrl),
                accessStore = identityRepo,
                settingsStore = settingsStore,
                noteStore = ExposedNoteRepository(),
                geoipLicenceStore = geoipLicenceStore,
                httpClientFactory = httpClientFactory,
                geoIpUpdater = geoIpUpdater,
                geoipScheduler = geoipScheduler,
                masterKeyRing = masterKeyRing,
                keyRotator = keyRotator,
                projectRepository = projectRepo,
                environmentRepository = environmentRepo,
                secretRepository = secretRepo,
                machineRepository = machineStore,
                bootstrapTokenStore = bootstrapTokens,
                accessPolicy = machineGrants,
                bootstrapTokenIssuer = bootstrapTokenIssuer,
                bootstrapTokenRevealer = bootstrapTokenRevealer,
                bootstrapTokenRevoker = bootstrapTokenRevoker,
                machineTokenStore = machineTokens,
                machineTokenIssuer = MachineTokenIssuer(machineTokens, projectRepo, keyRing, auditLog, clock),
                machineTokenRevealer = MachineTokenRevealer(machineTokens, keyRing, auditLog, clock),
                machineTokenRevoker = MachineTokenRevoker(machineTokens, auditLog, clock),
                machineExpiry = MachineExpiry(machineStore, machineTokens, machineGrants, auditLog, clock),
                machineEnrollment = machineEnrollment,
                machineDeleter = machineDeleter,
                machineApprover = machineApprover,
                machineRenamer = machineRenamer,
                machineStateSetter = MachineStateSetter(machineStore, auditLog),
                requestAuthenticator = RequestAuthenticator(
                    machineStore, nonceStore,
                    IpAccessPolicy(settingsStore, machineIpAllowlistStore),
                    auditLog, clock,
                ),
                machineIpAllowlist = machineIpAllowlistStore,
                backupPolicyProvider = backupConfigStore,
                backupStore = backupStore,
                backupScheduler = backupScheduler,
                backupRestorer = BackupRestorer(restoreSuperuserDb, keyRing, auditLog, File(config.dir), clock),
                restoreStaging = RestoreStaging(config.dir),
                machineSecretLookup = MachineSecretLookup(projectRepo, environmentRepo, secretRepo, machineGrants, keyRing, auditLog),
                projectCategoryLister = ProjectCategoryLister(projectRepo, machineGrants, auditLog),
                projectPathLister = ProjectPathLister(projectRepo, environmentRepo, secretRepo, machineGrants, auditLog),
                burrowGateClient = gateClient,
                principalResolver = PrincipalResolver(identityRepo, gateClient),
                expiringLookupCache = ExpiringLookupCache(identityRepo, gateClient),
                originRefresher = OriginRefresher(
                    identityRepo,
                    gateClient,
                    config.listenPort,
                    extractHost(config.relayUrl),
                    { settingsStore.settings.customDomain },
                    config.tlsEnabled || config.production,
                ),
                authSession = AuthSession(config.relayUrl, identityRepo, config.listenPort, relayTls, RelayCertificateManager(config.dir)),
                relayFallbackPublisher = RelayFallbackPublisher(identityRepo, gateClient, config.listenPort),
                port = config.listenPort,
                relayDomain = extractHost(config.relayUrl),
                tlsCertificate = tlsCertificate,
                challengeStore = challengeStore,
                acmeCertificateIssuer = acmeCertificateIssuer,
                dataDir = config.dir,
                httpPort = config.plainHttpPort(),
                localNetworkPolicy = localNetworkPolicy,
                gateUrl = config.gateUrl,
                production = config.production,
                updateClient = updateClient,
                signatureVerifier = signatureVerifier,
                updateInstaller = updateInstaller,
                updateChecker = updateChecker,
                autoUpdateScheduler = autoUpdateScheduler,
                autoUpdateWatcher = AutoUpdateWatcher(updateChecker, autoUpdateScheduler, config.updatePollIntervalMs()),
                jarUpdater = jarUpdater,
                crashLoopGuard = crashLoopGuard,
                jarPath = config.jarPath,
            )
        }
    }
}
