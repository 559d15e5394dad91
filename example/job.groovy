task('copyCities', Db2Db.run) {
    sourceDb = [params.source]
    targetDb = [params.target]
    transferSets = [[sqlFile: 'sql/cities.sql', targetTable: 'cities', deleteAllRows: true]]
}

task('copyRivers', Db2Db.run) {
    dependsOn = ['copyCities']
    sourceDb = [params.source]
    targetDb = [params.target]
    transferSets = [[sqlFile: 'sql/rivers.sql', targetTable: 'rivers', deleteAllRows: true]]
}
